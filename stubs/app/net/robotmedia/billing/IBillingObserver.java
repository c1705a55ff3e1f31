// Stand-in for the in-app billing library: what the store tells its observers.
package net.robotmedia.billing;

import android.app.PendingIntent;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {

	void onBillingChecked(boolean supported);

	void onSubscriptionChecked(boolean supported);

	void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

	void onPurchaseStateChanged(Transaction transaction);

	void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

	void onTransactionsRestored();
}
