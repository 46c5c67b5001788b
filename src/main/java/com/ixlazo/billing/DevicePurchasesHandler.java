/*
 * Routes device URLs to an in-app purchase or a restore of past purchases, and reports the outcome
 * by loading callback URLs in HomeActivity.mApp. Each request reads its JSON parameters, stores
 * the callback names in fields that the inner observer reads later, and builds a fresh Handler,
 * observer and BillingService. It then saves the public key to private SharedPreferences,
 * registers the observer with ResponseHandler, and issues the billing call. Answers arrive later
 * through the observer. Because the callback names live in instance fields, a second request
 * replaces the names that a pending answer of the first will use.
 */
package com.ixlazo.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ixlazo.DeviceUrl;
import com.torrera.gulfshores.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles device://purchases/ requests: starts in-app purchase and restore
 * requests and reports the results back through the given callback urls.
 */
public class DevicePurchasesHandler {
	private static final String TAG = "DevicePurchasesHandler";	
	public static final String APP_SHARED_PREFS 		= "com.ixlazo.shared.preferences";
	public static final String PARAM_PUBLIC_KEY 	= "publicKey";
	
	/**
	 * These are set per request and read asynchronously by IxlazoPurchaseObserver. restoreRequest
	 * never sets cancelCallback, so it keeps the value from an earlier purchase request, or null.
	 */
	String callback;			// callback for success
	String errorCallback;	// callback for error
	String cancelCallback;// callback for cancel
	
	private BillingService mBillingService;  	
	private IxlazoPurchaseObserver mIxlazoPurchaseObserver;
	private Handler mHandler;
	private String mPrefix =  "device://purchases/";
	
	public DevicePurchasesHandler()	{
	}
	
	/**
	 * The method name is matched case-insensitively. Any method other than request or restore is
	 * ignored and no callback is sent.
	 */
	public void handle(DeviceUrl url) {
		String method = url.getMethod();
		if("request".equalsIgnoreCase(method))
			purchaseRequest(url.getParamsJson());
		else if("restore".equalsIgnoreCase(method))
			restoreRequest(url.getParamsJson());
	}
	
	// start android market restoration call and expect android market restores purchase environment
	private void restoreRequest(JSONObject params) {
		try {
			Log.d(TAG, "Restore subscriptions");
			// The expected shape is
			// {"params":{"publicKey":...},"callback":...,"errorCallback":...}. A missing key
			// throws JSONException, which the catch below only prints, so the page gets no
			// callback.
			String publicKey			= params.getJSONObject("params").getString(PARAM_PUBLIC_KEY);
			callback							= params.getString("callback");
			errorCallback 				= params.getString("errorCallback");

			// new Handler() binds to the Looper of the calling thread, so this method must run on
			// a thread that has one.
			mHandler								= new Handler();
			mIxlazoPurchaseObserver 	= new IxlazoPurchaseObserver(mHandler);
			mBillingService					= new BillingService();

			// save public key
			SharedPreferences sharedPrefs = HomeActivity.mApp.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PARAM_PUBLIC_KEY, publicKey);
			// commit() writes synchronously, so the key is stored before the billing service is
			// started below.
			editor.commit();

			mBillingService.setContext(HomeActivity.mApp);    	
			// The observer is registered before the request is issued, so a response always has a
			// listener to reach.
			ResponseHandler.register(mIxlazoPurchaseObserver);

			mBillingService.restoreTransactions();
		} catch (JSONException e) {
			e.printStackTrace();
		} 					
	}

	private void purchaseRequest(JSONObject params) {
		try {
			String productId 					= params.getJSONObject("params").getString("productId");
			String publicKey						= params.getJSONObject("params").getString(PARAM_PUBLIC_KEY);
			// No developer payload is ever sent with a purchase.
			String developerPayload 		= null;
				
			callback										= params.getString("callback");
			errorCallback 							= params.getString("errorCallback");
			cancelCallback 							= params.getString("cancelCallback");
			
			mHandler 										= new Handler();
			mIxlazoPurchaseObserver 		= new IxlazoPurchaseObserver(mHandler);
			mBillingService 						= new BillingService();
			
			// save public key
			SharedPreferences sharedPrefs = HomeActivity.mApp.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PARAM_PUBLIC_KEY, publicKey);
			editor.commit();
			
			mBillingService.setContext(HomeActivity.mApp);    	
			ResponseHandler.register(mIxlazoPurchaseObserver);

			Log.d(TAG, "Will request purchase for " + productId);
			// The product id picks the request type. For example, "android.test.purchased" is sent
			// as an "inapp" purchase, "restore.transactions" triggers a restore, and any other id
			// such as "gold_monthly" is requested as a "subs" subscription.
			if(productId.startsWith("android.test"))
				mBillingService.requestPurchase(productId, "inapp", developerPayload);
			else if(productId.startsWith("restore.transactions"))
				mBillingService.restoreTransactions();
			else
				mBillingService.requestPurchase(productId, "subs", developerPayload);
				
		} catch (JSONException e) {
			e.printStackTrace();
		} 			
	}

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application.
	 */
	private class IxlazoPurchaseObserver extends PurchaseObserver {
		/**
		 * The observer is always tied to HomeActivity.mApp, whatever Activity is in front.
		 */
		public IxlazoPurchaseObserver(Handler handler) {
			super(HomeActivity.mApp, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.d(TAG, "onBillingSupported");

			if(type.equals("subs")) {
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload, String signedData) {
			Log.d(TAG, "onPurchaseStateChange " + purchaseState);
			// Every purchase state goes to the success callback, with the signed data, the state
			// and the item id in the URL. The page must check the state itself.
			String url = DeviceUrl.callbackUrl(callback, signedData, purchaseState, itemId);
			HomeActivity.mApp.goUrl(url);
		}

		/**
		 * Called when an in-app purchase request was completed.
		 * @param request the completed purchase request
		 * @param responseCode contains the result code of the request
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.d(TAG, request.mProductId + ": " + responseCode);

			// RESULT_OK sends nothing here; the purchase result arrives separately through
			// onPurchaseStateChange.
			if(responseCode != Consts.ResponseCode.RESULT_OK) {
				if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					String url = DeviceUrl.callbackUrl(cancelCallback, responseCode);
					HomeActivity.mApp.goUrl(url);
				} else if(responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
					// A developer error sends no callback URL; it starts a restore of transactions
					// instead.
					mBillingService.restoreTransactions();
				} else {
					// Every other failure code goes to errorCallback with the code in the URL.
					String url = DeviceUrl.callbackUrl(errorCallback, responseCode);
					HomeActivity.mApp.goUrl(url);
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			Log.d(TAG, "onRestoreTransactionsResponse");

			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			}
		}				
	}
}
