/*
 * Filled from within the package by IabHelper's owned-items query, then read by sku or serialized
 * in the order the items were added.
 */
package com.sysavel.doubleubingo.iab.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owned purchases by product id, rendered as {"purchases":[...]} with each purchase's JSON.
 */
public class Inventory implements IJsonObject {
	/**
	 * LinkedHashMap keeps the store's order in the JSON; a later purchase with the same sku
	 * replaces the earlier one and keeps its position.
	 */
	private final Map<String, Purchase> purchases_ = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases_.put(purchase.getSku(), purchase);
	}

	/**
	 * Returns null for an sku that is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases_.get(sku);
	}

	@Override
	public JSONObject toJsonObject() {
		JSONArray purchases = new JSONArray();
		for (Purchase purchase : purchases_.values()) {
			purchases.put(purchase.toJsonObject());
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("purchases", purchases);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
