/*
 * Parses the store's purchase JSON once, at construction, and keeps the raw text for toString.
 */
package ru.dalnoto.humanbody.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the store's purchase JSON. */
public class Purchase {
	final String mOriginalJson, mSku, mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		// productId is required: if it is missing, the constructor throws JSONException.
		mSku = o.getString("productId");
		// developerPayload is optional and becomes an empty string when absent.
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
