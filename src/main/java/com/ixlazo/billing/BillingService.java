/*
 * Sends in-app billing requests to the market's service and routes every answer to
 * ResponseHandler. A request is sent at once when the shared binder is live; otherwise it is
 * queued and sent from onServiceConnected. A request the market accepts waits in sSentRequests
 * under its REQUEST_ID until a RESPONSE_CODE broadcast names it. Orders in a
 * PURCHASE_STATE_CHANGED broadcast go on only after their signature checks out against the public
 * key held in shared preferences.
 */
package com.ixlazo.billing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends requests to the market's billing service (API version 2) and receives its broadcasts.
 * A new one is made for each request and each broadcast: the connection and requests are static.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Shared by every instance. It is null until a connection, and null again after a disconnect
	 * or a RemoteException, which makes the next request bind anew.
	 */
	private static IMarketBillingService sService;
	// requests waiting for the connection, and requests sent, by their REQUEST_ID
	private static LinkedList<BillingRequest> sPendingRequests = new LinkedList<>();
	/**
	 * An entry is removed when its RESPONSE_CODE broadcast arrives; a broadcast whose id is not
	 * here is ignored.
	 */
	private static HashMap<Long, BillingRequest> sSentRequests = new HashMap<>();

	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public void requestPurchase(String productId, String itemType, String developerPayload) {
		new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	public void restoreTransactions() {
		new RestoreTransactions().runRequest();
	}

	class BillingRequest {
		final Bundle mRequest = new Bundle();

		/**
		 * Reads mContext, so setContext has to come first or the constructor fails.
		 */
		BillingRequest(String method) {
			mRequest.putString("BILLING_REQUEST", method);
			mRequest.putInt("API_VERSION", 2);
			mRequest.putString("PACKAGE_NAME", mContext.getPackageName());
		}

		// send now, or bind to the market and send once connected
		void runRequest() {
			// There are three outcomes: sent now; queued once bindService accepts, with this
			// receiver as the connection; or answered at once with RESULT_BILLING_UNAVAILABLE when
			// binding is refused.
			if (sService != null)
				send();
			else if (mContext.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), BillingService.this, Context.BIND_AUTO_CREATE))
				sPendingRequests.add(this);
			else
				ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		}

		void send() {
			try {
				Bundle response = sService.sendBillingRequest(mRequest);
				// A code outside 0 to 6 maps to RESULT_ERROR.
				Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
				// Only an accepted request waits for a broadcast; any other code is answered right
				// away.
				if (responseCode == Consts.ResponseCode.RESULT_OK)
					sSentRequests.put(response.getLong("REQUEST_ID"), this);
				else
					ResponseHandler.responseCodeReceived(this, responseCode);
			} catch (RemoteException e) {
				// Dropping the binder makes the next runRequest bind again.
				sService = null;
				ResponseHandler.responseCodeReceived(this, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = productId;
			mRequest.putString("ITEM_ID", productId);
			mRequest.putString("ITEM_TYPE", itemType);
			mRequest.putString("DEVELOPER_PAYLOAD", developerPayload);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		sService = IMarketBillingService.Stub.asInterface(service);
		// send() can null sService, so the loop stops there and leaves the rest queued.
		while (sService != null && !sPendingRequests.isEmpty())
			sPendingRequests.remove().send();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		sService = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.android.vending.billing.RESPONSE_CODE".equals(intent.getAction())) {
			// A missing request_id reads as -1; an id not in sSentRequests is dropped.
			BillingRequest request = sSentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null)
				ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(intent.getAction())) {
			// hand each order on, once the signed data checks out against the page's public key
			try {
				String signedData = intent.getStringExtra("inapp_signed_data");
				// Any failure from here on ends in the catch and is logged, and nothing is handed
				// on. Such failures include no stored key, a bad signature or malformed JSON.
				String publicKey = context.getSharedPreferences(DevicePurchasesHandler.APP_SHARED_PREFS, Context.MODE_PRIVATE).getString(DevicePurchasesHandler.PARAM_PUBLIC_KEY, null);
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
				// The signature covers the signed data's bytes in the platform's default charset.
				signature.update(signedData.getBytes());
				if (!signature.verify(Base64.decode(intent.getStringExtra("inapp_signature"), Base64.DEFAULT)))
					throw new SignatureException("signature does not match data");
				JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
				for (int i = 0; i < orders.length(); i++) {
					JSONObject order = orders.getJSONObject(i);
					// Quantity is always 1, a purchaseState outside 0 to 2 becomes CANCELED, and
					// an absent developerPayload becomes null.
					ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"), 1, order.getLong("purchaseTime"), order.optString("developerPayload", null), signedData);
				}
			} catch (Exception e) {
				Log.e(TAG, "purchase state not verified", e);
			}
		}
	}
}
