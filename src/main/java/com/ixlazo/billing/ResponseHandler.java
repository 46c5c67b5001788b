/*
 * Holds a single observer and forwards billing answers to it, synchronized on the class.
 */
package com.ixlazo.billing;

/**
 * Hands the market's answers on to the registered {@link PurchaseObserver}.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Replaces any earlier observer; register must precede the first answer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void responseCodeReceived(BillingService.BillingRequest request, Consts.ResponseCode responseCode) {
		// Any request that is not a RequestPurchase is taken to be a RestoreTransactions.
		if (request instanceof BillingService.RequestPurchase)
			sPurchaseObserver.onRequestPurchaseResponse((BillingService.RequestPurchase) request, responseCode);
		else
			sPurchaseObserver.onRestoreTransactionsResponse((BillingService.RestoreTransactions) request, responseCode);
	}

	static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload, String signedData) {
		// Captured so the posted callback reaches the observer registered at post time.
		PurchaseObserver observer = sPurchaseObserver;
		observer.mHandler.post(() -> observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload, signedData));
	}
}
