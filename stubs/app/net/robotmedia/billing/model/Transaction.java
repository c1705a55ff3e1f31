// Stand-in for the in-app billing library: one purchase as the store reports it.
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}

	public String orderId;
	public String productId;
	public PurchaseState purchaseState;

	public Transaction(String orderId, String productId, PurchaseState purchaseState) {
		this.orderId = orderId;
		this.productId = productId;
		this.purchaseState = purchaseState;
	}
}
