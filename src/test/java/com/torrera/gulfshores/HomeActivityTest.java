package com.torrera.gulfshores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.ixlazo.DeviceUrl;
import com.ixlazo.billing.BillingService;
import com.ixlazo.javascript.AndroidDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private HomeActivity mActivity;
	private WebView mWebView;
	private KeyPair mKeys;

	// records the last request, and answers it with mResponseCode
	private static class RecordingMarket extends IMarketBillingService.Stub {
		Bundle mRequest;
		/**
		 * Starts at 0, which is RESULT_OK. REQUEST_ID is never set, so accepted requests are filed
		 * under id 0.
		 */
		int mResponseCode;

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			mRequest = request;
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", mResponseCode);
			return response;
		}
	}

	@Before
	public void setUp() throws Exception {
		// BillingService keeps its binder in a static field. If it stayed set, a request would go
		// straight to the old market and the one bound in this test would never be asked.
		new BillingService().onServiceDisconnected(null); // no market from an earlier test
		mActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		mWebView = (WebView) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	// hands url to the web view's client as a page's link would, and idles
	private String open(String url) {
		shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
		return lastUrl();
	}

	private String lastUrl() {
		// Idling runs posted work, such as the observer's purchase callback and queued broadcasts,
		// before the url is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mWebView).getLastLoadedUrl();
	}

	// binds the market as the system would, then asks it through a device://purchases url
	private String purchases(IBinder market, String method, String productId) {
		// Any bindService then connects with this binder, which BillingService casts to
		// IMarketBillingService.
		shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "MarketBillingService"), market);
		// The JSON params are url-encoded into the query, as DeviceUrl expects, with all three
		// callbacks named.
		return open("device://purchases/" + method + "?" + Uri.encode("{\"params\":{\"productId\":\"" + productId + "\",\"publicKey\":\""
				+ Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded()) + "\"},\"callback\":\"onPurchase\",\"errorCallback\":\"onError\",\"cancelCallback\":\"onCancel\"}"));
	}

	private String sendPurchaseState(String signedData, String signedText) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mKeys.getPrivate());
		// Signing signedText while sending signedData lets a test make the signature fail on
		// purpose.
		signature.update(signedText.getBytes());
		mActivity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", Base64.getEncoder().encodeToString(signature.sign())));
		return lastUrl();
	}

	@Test
	public void startsAndOpensHomeUrl() {
		assertEquals(mActivity.getString(R.string.home_url), lastUrl());
	}

	@Test
	public void deviceIdIsMadeSavedAndKept() throws Exception {
		AndroidDevice device = (AndroidDevice) shadowOf(mWebView).getJavascriptInterface("AndroidDevice");
		String id = device.getDeviceId();
		// The id is 16 characters, and the same text is written to DEVICEID in the files
		// directory.
		assertEquals(16, id.length());
		assertEquals(id, new String(Files.readAllBytes(new File(mActivity.getFilesDir(), "DEVICEID").toPath())));

		// read back from the file once the cached id is gone
		Field cached = AndroidDevice.class.getDeclaredField("sID");
		cached.setAccessible(true);
		cached.set(null, null);
		assertEquals(id, device.getDeviceId());
	}

	@Test
	public void purchaseIsCanceledByStandInAndOnlySignedPurchasesReachCallback() throws Exception {
		// The market accepts the request, then broadcasts response_code 1, which
		// ResponseCode.valueOf turns into RESULT_USER_CANCELED.
		String canceled = purchases(Robolectric.setupService(MarketBillingService.class).onBind(null), "request", "android.test.purchased");
		assertEquals("javascript:onCancel(\"RESULT_USER_CANCELED\")", canceled);

		String signedData = "{\"orders\":[{\"productId\":\"android.test.purchased\",\"purchaseState\":0,\"purchaseTime\":1}]}";
		// Signed over {} rather than signedData, so verify fails, nothing is loaded, and the last
		// url is still the cancel callback.
		assertEquals(canceled, sendPurchaseState(signedData, "{}"));
		// With a good signature, purchaseState 0 maps to PURCHASED and onPurchase gets the signed
		// data, state and product id.
		assertEquals(DeviceUrl.callbackUrl("onPurchase", signedData, "PURCHASED", "android.test.purchased"), sendPurchaseState(signedData, signedData));
	}

	@Test
	public void restoreReachesMarketAndMarketErrorsReachErrorCallback() {
		RecordingMarket market = new RecordingMarket();
		// No market is connected yet, so this binds; the default RESULT_OK leaves the restore
		// waiting in sSentRequests.
		purchases(market, "restore", "");
		assertEquals("RESTORE_TRANSACTIONS", market.mRequest.getString("BILLING_REQUEST"));
		assertEquals(2, market.mRequest.getInt("API_VERSION"));

		market.mResponseCode = 4; // RESULT_ITEM_UNAVAILABLE
		// sService is now live, so this request is sent without binding, and code 4 is answered at
		// once through the error callback.
		assertEquals("javascript:onError(\"RESULT_ITEM_UNAVAILABLE\")", purchases(market, "request", "gold"));
		assertEquals("subs", market.mRequest.getString("ITEM_TYPE"));
	}

	@Test
	public void radioPlaysStopsAndShowsErrors() {
		String stream = "http://localhost:8000/radio";
		open("device://radio/play?" + Uri.encode("{\"url\":\"" + stream + "\"}"));
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(RadioPlayerActivity.class.getName(), intent.getComponent().getClassName());

		// Registers the stream's media info, 60000 ms long with no preparation delay, so the
		// shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
		shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(mActivity, AudioPlayerService.class), service.onBind(null));
		// setup runs onCreate, which starts and binds the service; the connection then plays the
		// intent's url.
		RadioPlayerActivity player = Robolectric.buildActivity(RadioPlayerActivity.class, intent).setup().get();
		TextView status = player.findViewById(R.id.status);
		Button button = player.findViewById(R.id.button);
		// Only idles the main looper; the url is not needed.
		lastUrl();
		assertEquals(AudioPlayerService.STATE_PLAY, service.getState());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("Playing", status.getText().toString());

		button.performClick();
		lastUrl();
		assertEquals("Stopped", status.getText().toString());
		button.performClick();
		lastUrl();
		assertEquals("Playing", status.getText().toString());

		// No media info is registered for this url, so playing it ends in the error broadcast.
		service.playUrl("http://localhost:8000/none"); // unknown stream
		lastUrl();
		assertEquals("Error", status.getText().toString());
	}
}
