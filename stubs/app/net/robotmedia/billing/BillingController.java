// Stand-in for the in-app billing library. There is no store here, so it answers unpaid: it has
// no transactions, nothing is purchased, and a purchase request is answered as not bought. Only a
// test's own call to addTransaction makes it report a purchase.
package net.robotmedia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.robotmedia.billing.model.Transaction;

import java.util.ArrayList;
import java.util.List;

public class BillingController {

	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static final List<IBillingObserver> observers = new ArrayList<IBillingObserver>();
	private static final List<Transaction> transactions = new ArrayList<Transaction>();

	public static void setDebug(boolean debug) {
	}

	/**
	 * The configuration is ignored here, while the library keeps it to check purchase signatures
	 * with the public key.
	 */
	public static void setConfiguration(IConfiguration configuration) {
	}

	public static void registerObserver(IBillingObserver observer) {
		observers.add(observer);
	}

	/**
	 * Observers are answered with supported at once, on the caller's thread, while the library
	 * asks the store's billing service and answers them later.
	 */
	public static void checkBillingSupported(Context context) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers))
			observer.onBillingChecked(true);
	}

	public static void restoreTransactions(Context context) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers))
			observer.onTransactionsRestored();
	}

	public static List<Transaction> getTransactions(Context context) {
		return new ArrayList<Transaction>(transactions);
	}

	public static boolean isPurchased(Context context, String itemId) {
		for (Transaction t : transactions)
			if (t.productId.equals(itemId) && t.purchaseState == Transaction.PurchaseState.PURCHASED)
				return true;
		return false;
	}

	public static void requestPurchase(Context context, String itemId) {
		for (IBillingObserver observer : new ArrayList<IBillingObserver>(observers))
			observer.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
	}

	public static void startPurchaseIntent(Activity activity, PendingIntent purchaseIntent, Intent intent) {
	}

	/**
	 * For tests only: the store reports this transaction from now on.
	 */
	public static void addTransaction(Transaction transaction) {
		transactions.add(transaction);
	}
}
