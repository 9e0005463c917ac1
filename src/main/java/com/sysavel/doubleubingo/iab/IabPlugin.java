/*
 * Connects in-app billing to a Unity scene. One shared instance sets up billing through
 * ThreadSafeIabWrapperImpl and retries every second until the response is OK. It then buys and
 * consumes products and reports each outcome to the Unity object PlatformMessageReceiver as a JSON
 * string. A successful purchase is stored in shared preferences and then consumed, and Unity hears
 * the result after consumption, not after the purchase. Inventory queries fill a list of owned
 * product ids, and checkRemainPurchaseInventory drains that list one consume at a time.
 */
package com.sysavel.doubleubingo.iab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sysavel.doubleubingo.iab.util.IabHelper;
import com.sysavel.doubleubingo.iab.util.IabResult;
import com.sysavel.doubleubingo.iab.util.Inventory;
import com.sysavel.doubleubingo.iab.util.Purchase;
import com.sysavel.doubleubingo.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabPlugin implements IabHelper.QueryInventoryFinishedListener {
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0aQajwZAs7TViChn28adH/mNGd5icWnOMzEvCVcNKUcQFtbmI8gDHNtmRm39zVVLxDbC1UjF4sZXnLbHHr7LlUiiedZ2Gwi3HrVsMfoDtXEBuyvDMMx4Ur6HXySD3JK+lC6wQ98VIrg2suip6u8gu3i2+AMPHs51cImHD2K326jWIX4ehXn20Wz7ygGgyrsrNBsS1ENM5JOXnPA9AAo9jxc9l+GA7NFrewV44BC8zhfCfBnZHh93s6CJVMOwA9x1S5JwTZl8NbJF/a/ZdZI4wzMpLJ45gcW2xHYOb4WH45wtTzBDBgKpW0iaw82j+fdj50a1aLnHdSsgUj3MN/CPuwIDAQAB";
    private static final String TAG = IabPlugin.class.getSimpleName();
    
    private static IabPlugin instance_ = null;
    
    /**
     * Creates the shared instance on first use; the activity passed on later calls is ignored, so
     * the first caller's activity stays in use for preferences access.
     */
    public static IabPlugin getInstance(Activity activity) {
        if (instance_ == null) {
            instance_ = new IabPlugin(activity);
        }
        return instance_;
    }
    
    private IabPlugin(Activity activity) {
        activity_ = activity;
        impl_ = ThreadSafeIabWrapperImpl.getInstance(activity_);
        purchaseInventoryList = new ArrayList<String>();
    }
    
    public int getDeviceCategory() {
        return 2;
    }
    
    public boolean IsInAppBillingSetup() {
    	return mIsInAppBillingSetup;
    }
    
    public void setupInAppBilling() {
		if (!mIsInAppBillingSetup) {
			startSetup(null);
		}
	}
    
    /**
     * Passes the key and a listener that sets the setup flag on an OK response. Any other response
     * schedules setupInAppBilling on the main looper after 1000 ms, so setup repeats each second
     * until it succeeds. A null result returns without scheduling a retry and leaves the flag
     * false.
     */
    private void startSetup(IabHelper.OnIabSetupFinishedListener setupFinishedListener) {
    	impl_.startSetup(PUBLIC_KEY, new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result == null) {
					return;
				}

				Logger.d(TAG, "onIabSetupFinished() / result : " + result.getMessage() + " / " + result.toString());

				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					mIsInAppBillingSetup = true;
				} else {
					// Retry setup after a short delay
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setupInAppBilling();
						}
					}, 1000);
				}
			}
		});
	}
    
    /**
     * Queries only once setup has completed; before that, the call does nothing and no inventory
     * callback arrives.
     */
    public void checkPurchaseInventory() {
		if (mIsInAppBillingSetup) {
			getPurchase(this);
		}
	}
    
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result == null || result.isFailure()) {
			Logger.d(TAG, "onQueryInventoryFinished() / result isFailure : " + result);
		} else {
			Logger.d(TAG, "onQueryInventoryFinished() / inv : " + inv);
			Logger.d(TAG, "onQueryInventoryFinished() / inventory : " + inv.toJsonObject());
			
			JSONObject data = inv.toJsonObject();
			
			if (data != null) {
				try {
					JSONArray purchases = data.getJSONArray("purchases");
					
					if (purchases != null) {
						JSONObject item = null;
						String productId = null;
						for (int i = 0; i < purchases.length(); i++) {
							item = purchases.getJSONObject(i);
							if (item != null) {
								productId = (String) item.get("productId");
								Logger.d(TAG, "onQueryInventoryFinished() / " + i + " / item product id : " + productId);
								if (!TextUtils.isEmpty(productId)) {
									purchaseInventoryList.add(productId);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Returns the count taken before removal, but starts consuming only the first id. For example,
	 * with three ids it returns 3 and leaves two queued, so the caller must call again to drain
	 * the rest.
	 */
	public int checkRemainPurchaseInventory() {
		int count = purchaseInventoryList.size();
		if (count > 0) {
			processRemainPurchaseInventory();
		}
		return count;
	}
	
	private void processRemainPurchaseInventory() {
		if (purchaseInventoryList.size() > 0) {
			String productId = purchaseInventoryList.remove(0);
			Logger.d(TAG, "processRemainPurchaseInventory() / productId : " + productId);
			consume(productId);
		}
	}

    public void getPurchase(IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
    	impl_.getPurchases(queryInventoryFinishedListener);
    }
    
    /**
     * If setup has not finished, this schedules a setup retry plus an error -1 report to Unity
     * after 1000 ms; the purchase call below still runs in either case.
     */
    public void purchase(final String productId) {

		if (!mIsInAppBillingSetup) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					setupInAppBilling();
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", -1);
						obj.put("message", "not setting in app billing.");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
				}
			}, 1000);
		}

		Logger.d(TAG, "Purchase() / product id : " + productId);

		impl_.purchase(productId, new IabHelper.OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				// Error codes sent to Unity: -2 marks a null result, a non-OK response forwards
				// the billing code and message, and 0 means success.
				if (result == null) {
					Logger.d(TAG, "onIabPurchaseFinished() / Error.");
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", -2);
						obj.put("message", "purchase result is empty.");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
					return;
				}

				Logger.d(TAG, "onIabPurchaseFinished() / result : " + result.getResponse());

				if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", result.getResponse());
						obj.put("message", result.getMessage());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
					return;
				} else {
					// On success the receipt JSON is stored but nothing is sent to Unity yet;
					// consume's callback reports the result once the product has been consumed.
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", 0);
						obj.put("product_id", info.getSku());
						obj.put("order_id", info.getOrderId());
						obj.put("receipt", info.getOriginalJson());
						obj.put("signature", info.getSignature());
						
						storePurchaseInfo(obj.toString());
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String productId = info.getSku();
				consume(productId);
			}
		});
	}
    
    private void storePurchaseInfo(String purchaseInfo) {
    	
        // Writes under one fixed key, so each call replaces the previously stored purchase; commit
        // writes synchronously before returning.
        SharedPreferences prefs = activity_.getApplicationContext()
            .getSharedPreferences(
                "com.sysavel.doubleubingo.PREFERENCE_DATA",
                Context.MODE_PRIVATE
            );
        SharedPreferences.Editor editor = prefs.edit();
        final String PREFERENCE_KEY_PREFIX = "com.sysavel.doubleubingo.PREFERENCE_KEY_";
        String key = PREFERENCE_KEY_PREFIX + "PURCHASE";
        editor.putString(key, purchaseInfo);
        
        editor.commit();
    }
    
    public void consume(final String productId) {
		// Reports to Unity on every outcome: -2 for a null result, the billing code for a failure,
		// and 0 with the consumed purchase's details on success. The success case also overwrites
		// the stored purchase info.
		impl_.consume(productId, new IabHelper.OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result == null) {
					Logger.d(TAG, "onConsumeFinished() / Error.");
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", -2);
						obj.put("message", "consume result is empty.");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
					return;
				}

				Logger.d(TAG, "onConsumeFinished() / result : " + result.getResponse());
				Logger.d(TAG, "onConsumeFinished() / info : " + purchase);

				if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", result.getResponse());
						obj.put("message", result.getMessage());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
					return;
				} else {
					JSONObject obj = new JSONObject();
					try {
						obj.put("error", 0);
						obj.put("product_id", purchase.getSku());
						obj.put("order_id", purchase.getOrderId());
						obj.put("receipt", purchase.getOriginalJson());
						obj.put("signature", purchase.getSignature());
						
						storePurchaseInfo(obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					onPurchaseResult(obj.toString());
				}
			}
		});
	}
    
    private void onPurchaseResult(String message)
    {
    	// Calls the OnPurchaseResult method on the Unity GameObject named PlatformMessageReceiver
    	// with the JSON text as its argument.
    	UnityPlayer.UnitySendMessage("PlatformMessageReceiver", "OnPurchaseResult", message);
    }
    
    /**
     * Set by the constructor; used only to reach the application context for shared preferences.
     */
    private Activity activity_ = null;
    private ThreadSafeIabWrapperImpl impl_;
    /**
     * Set true only by a successful setup callback; nothing in this class resets it.
     */
    private boolean mIsInAppBillingSetup = false;
    /**
     * Owned product ids gathered by inventory queries, waiting to be consumed in the order they
     * were added.
     */
    private ArrayList<String> purchaseInventoryList;
}
