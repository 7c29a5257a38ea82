/*
 * Parses Play's purchase JSON once, in the constructor, keeping the raw text and signature for the
 * server and taking out the SKU that Inventory keys on and the token that consuming sends.
 */
package org.cocos2dx.cywx.jizhan.googleplay.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Play reports it: its purchase data JSON and signature.
 */
public class Purchase {
	String mOriginalJson, mSignature, mSku, mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// A missing productId or purchaseToken gives an empty string rather than an exception;
		// only JSON that cannot be parsed throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
