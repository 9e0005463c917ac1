/*
 * Performs the billing calls directly on an IabHelper and turns caught exceptions into listener
 * callbacks with null arguments, so failures reach the caller as null results. startSetup creates
 * helper_, and the other calls use it, so setup must come first.
 */
package com.sysavel.doubleubingo.iab;

import android.app.Activity;
import android.content.Intent;

import com.sysavel.doubleubingo.iab.util.IJsonObject;
import com.sysavel.doubleubingo.iab.util.IabException;
import com.sysavel.doubleubingo.iab.util.IabHelper;
import com.sysavel.doubleubingo.iab.util.Inventory;
import com.sysavel.doubleubingo.iab.util.Purchase;
import com.sysavel.doubleubingo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class IabWrapperImpl implements IIabWrapper {
	private static final String TAG = IabWrapperImpl.class.getSimpleName();
	
	/**
	 * Request code attached to the purchase activity; results forwarded through
	 * __handleActivityResult are matched against it by the helper.
	 */
	private static final int REQUEST_PURCHASE = 100001;
	/**
	 * Gives an empty string for null, otherwise the object's JSON text.
	 */
	static String asJson(IJsonObject obj) {
		return obj == null ? "" : obj.toJsonObject().toString();
	}
	
	public IabWrapperImpl(Activity activity) {
		activity_ = activity;
	}

	@Override
	public void startSetup(String base64EncodedPublicKey, IabHelper.OnIabSetupFinishedListener listener) {
		// Each setup call builds a new helper, replacing any earlier one.
		helper_ = new IabHelper(activity_, base64EncodedPublicKey);
		
		try {
			helper_.startSetup(listener);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onIabSetupFinished(null);
		}
	}
	
	@Override
	public void getPurchases(IabHelper.QueryInventoryFinishedListener listener) {
		try {
			helper_.queryInventoryAsync(false, listener);
		} catch(Exception e) {
			e.printStackTrace();
			listener.onQueryInventoryFinished(null, null);
		}
	}
	@Override
	public void purchase(String productId, IabHelper.OnIabPurchaseFinishedListener listener) {
		Logger.d(TAG, "purchase() / product id : " + productId);
		try {
			helper_.launchPurchaseFlow(activity_, productId, REQUEST_PURCHASE, listener);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onIabPurchaseFinished(null, null);
		}
	}

	@Override
	public void consume(String productId, IabHelper.OnConsumeFinishedListener listener) {
		
		Purchase purchase = null;
		try {
			List<String> lsProductIds = new ArrayList<String>();
			lsProductIds.add(productId);
			// Synchronous query for just this product, without item details, to obtain the
			// Purchase object that consumeAsync needs; an IabException leaves purchase null.
			Inventory inv = helper_.queryInventory(false, lsProductIds);
			purchase = inv.getPurchase(productId);
		} catch (IabException e) {
			e.printStackTrace();
		}

		// When the id has no owned purchase, the listener gets a null purchase and a null result.
		if(purchase == null) {
			listener.onConsumeFinished(null, null);
		} else {
			try {
				helper_.consumeAsync(purchase, listener);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onConsumeFinished(null, null);
			}
		}
	}

	Activity activity_ = null;
	IabHelper helper_ = null;

	@Override
	public void __handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (helper_ != null) {
			helper_.handleActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void __dispose() {
		if (helper_ != null) {
			helper_.dispose();
		}
	}
}
