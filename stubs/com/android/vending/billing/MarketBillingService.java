package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the market's billing service, taking no payment: it accepts each request (0),
 * then broadcasts its RESPONSE_CODE: 1, user canceled, for a purchase, 0 for a restore of none.
 */
public class MarketBillingService extends Service {
	private long mLastRequestId;

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			long requestId = ++mLastRequestId;
			sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
					.setPackage(request.getString("PACKAGE_NAME"))
					.putExtra("request_id", requestId)
					.putExtra("response_code", "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST")) ? 1 : 0));
			Bundle response = new Bundle();
			// Always accepts; the market's purchase reply also carries a PURCHASE_INTENT.
			response.putInt("RESPONSE_CODE", 0);
			response.putLong("REQUEST_ID", requestId);
			return response;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
