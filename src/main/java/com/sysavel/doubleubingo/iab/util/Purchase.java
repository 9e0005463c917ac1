/*
 * Parses the purchase data once in the constructor and reads product id, order id and token from
 * the parsed object, keeping the raw text and signature for verification or forwarding.
 */
package com.sysavel.doubleubingo.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the store's purchase data JSON, with the store's signature of it.
 */
public class Purchase implements IJsonObject {
	private final String originalJson_;
	private final String signature_;
	private final JSONObject json_;

	/**
	 * Throws JSONException for text that is not a JSON object, so malformed data never becomes a
	 * Purchase.
	 */
	public Purchase(String purchaseData, String signature) throws JSONException {
		originalJson_ = purchaseData;
		signature_ = signature;
		json_ = new JSONObject(purchaseData);
	}

	/**
	 * optString returns an empty string when the field is missing, never null.
	 */
	public String getSku() {
		return json_.optString("productId");
	}

	public String getOrderId() {
		return json_.optString("orderId");
	}

	public String getToken() {
		return json_.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson_;
	}

	public String getSignature() {
		return signature_;
	}

	@Override
	public JSONObject toJsonObject() {
		// Returns the parsed object itself, so a caller's changes to it show in later getters.
		return json_;
	}
}
