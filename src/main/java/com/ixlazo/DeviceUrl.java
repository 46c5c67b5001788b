package com.ixlazo;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device://HANDLER/METHOD?PARAMS url, PARAMS a url-encoded JSON object.
 */
public class DeviceUrl {
	private Uri mUri;

	public DeviceUrl(String url) {
		mUri = Uri.parse(url);
	}

	public String getHandler() {
		return mUri.getHost();
	}

	public String getMethod() {
		return mUri.getLastPathSegment();
	}

	public JSONObject getParamsJson() {
		try {
			// getQuery decodes the query; text that is not a JSON object gives an empty object.
			return new JSONObject(mUri.getQuery());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	// javascript:callback("arg1","arg2",...)
	public static String callbackUrl(String callback, Object... args) {
		StringBuilder url = new StringBuilder("javascript:" + callback + "(");
		// Each argument becomes a quoted JSON string: ("onCancel", "RESULT_USER_CANCELED") gives
		// javascript:onCancel("RESULT_USER_CANCELED").
		for (int i = 0; i < args.length; i++)
			url.append(i > 0 ? "," : "").append(JSONObject.quote(String.valueOf(args[i])));
		return url.append(")").toString();
	}
}
