package com.torrera.gulfshores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.DeviceUrl;
import com.ixlazo.billing.DevicePurchasesHandler;
import com.ixlazo.javascript.AndroidDevice;

/**
 * Shows the pages in a web view and hands their device:// urls on.
 */
public class HomeActivity extends Activity {
	/**
	 * Static, and overwritten by each onCreate, so it names the latest activity.
	 */
	public static HomeActivity mApp;

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = this;

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new AndroidDevice(this), "AndroidDevice");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the web view load other urls itself.
				if (!url.startsWith("device://"))
					return false;

				DeviceUrl deviceUrl = new DeviceUrl(url);
				// An unknown handler is swallowed. Radio passes the params' url, or an empty
				// string when it is absent.
				if ("purchases".equals(deviceUrl.getHandler()))
					new DevicePurchasesHandler().handle(deviceUrl);
				else if ("radio".equals(deviceUrl.getHandler()))
					startActivity(new Intent(HomeActivity.this, RadioPlayerActivity.class).putExtra("url", deviceUrl.getParamsJson().optString("url")));
				return true;
			}
		});
		setContentView(mWebView);
		mWebView.loadUrl(getString(R.string.home_url));
	}

	// load url in the web view: pages and javascript: callbacks
	public void goUrl(String url) {
		mWebView.loadUrl(url);
	}
}
