/*
 * Receives billing answers. ResponseHandler calls the request callbacks on the calling thread, and
 * posts purchase state changes to mHandler, so those run on that handler's thread.
 */
package com.ixlazo.billing;

import android.content.Context;
import android.os.Handler;

/**
 * Gets the market's answers from {@link ResponseHandler}.
 */
public abstract class PurchaseObserver {
	// purchase state changes reach the observer through its handler
	final Handler mHandler;

	public PurchaseObserver(Context context, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	/**
	 * Gets signedData whole, with every order in it, not just this one.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, String signedData);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
