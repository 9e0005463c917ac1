/*
 * Declares the billing operations that IabPlugin drives: setup with a public key, an inventory
 * query, purchase and consume, each reporting through an IabHelper listener, plus activity-result
 * forwarding and disposal.
 */
package com.sysavel.doubleubingo.iab;

import android.content.Intent;

import com.sysavel.doubleubingo.iab.util.IabHelper;

public interface IIabWrapper {
	void startSetup(String base64EncodedPublicKey, IabHelper.OnIabSetupFinishedListener listener);
	void getPurchases(IabHelper.QueryInventoryFinishedListener listener);
	void purchase(String productId, IabHelper.OnIabPurchaseFinishedListener listener);
	void consume(String productId, IabHelper.OnConsumeFinishedListener listener);
	
	void __handleActivityResult(int requestCode, int resultCode, Intent data);
	void __dispose();
}
