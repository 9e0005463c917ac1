/*
 * Binds Play's billing service, then runs three operations against it: a purchase flow that ends
 * in handleActivityResult, an owned-items query that pages through continuation tokens, and
 * consumption of a purchase token. startSetup must report success before any operation, because
 * checkSetupDone throws IllegalStateException while setupDone_ is false, and dispose clears that
 * flag and the binding. service_, setupDone_ and the pending purchase listener with its request
 * code are shared by the binder callback, the caller's thread and the worker threads that the
 * async methods start. Purchases the store returns go through verifyPurchase, and async results
 * are posted to the main looper.
 */
package com.sysavel.doubleubingo.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.sysavel.doubleubingo.utils.Logger;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Play's in-app billing service (API version 3) for managed "inapp" items. Every purchase
 * that the store reports is checked against the app's public key before it is accepted. Listeners
 * are called on the main thread.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getSimpleName();

	/**
	 * Codes the billing service returns; any nonzero store code is passed to listeners unchanged
	 * as the result's response.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own failures
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Used when the result Intent lacks data or extras, or the purchase JSON does not parse.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	/**
	 * Reported when verifyPurchase returns false. In handleActivityResult the parsed Purchase is
	 * still passed along with this code, while in queryInventory the whole query fails.
	 */
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Given for any result code other than RESULT_OK, not only an explicit cancel.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Sent with every service call; setup asks isBillingSupported about this version.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Managed items only: every buy, query and consume call here passes this type.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key under which the service's bundles and the purchase result Intent carry the status code.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Called from onServiceConnected, or synchronously from startSetup when bindService returns
	 * false.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * Gets a null Inventory whenever the result is a failure.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * Info is null for every failure except signature verification, which hands over the parsed
	 * Purchase.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Runs on the main thread with the same Purchase that was passed to consumeAsync.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Holds the application context, which outlives any one Activity, for binding and unbinding;
	 * the key stays base64 text and is decoded on each verification.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		context_ = context.getApplicationContext();
		publicKey_ = base64PublicKey;
	}

	/**
	 * Binds the billing service and reports whether it supports in-app items; a device without
	 * the service gets BILLING_UNAVAILABLE.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in connection_ so dispose can unbind it.
		connection_ = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service_ = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// A null binder means that no billing service answered.
					int response = service_ == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
					// setupDone_ is true only for response 0, so any other code, such as 3, leaves
					// every operation guarded by checkSetupDone throwing.
					setupDone_ = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, setupDone_ ? "Setup successful." : "In-app billing not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// Runs on the thread that delivers service connection callbacks, which is the main
				// thread for a context binding.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service_ = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the bind action to the Play Store package so that only that package's service can
		// answer.
		intent.setPackage("com.android.vending");
		// False means no service matched: connection_ is cleared so dispose does not unbind a
		// connection that was never made, and the listener is called at once on the caller's
		// thread.
		if (!context_.bindService(intent, connection_, Context.BIND_AUTO_CREATE)) {
			connection_ = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only when a connection exists. Afterwards every guarded operation throws until
	 * startSetup succeeds again, and a late purchase result is ignored because purchaseListener_
	 * is null.
	 */
	public void dispose() {
		if (connection_ != null) {
			context_.unbindService(connection_);
		}
		connection_ = null;
		service_ = null;
		setupDone_ = false;
		purchaseListener_ = null;
	}

	/**
	 * Starts the buy Intent from the given activity; the outcome arrives later through
	 * handleActivityResult with the same requestCode, which the activity must forward.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		try {
			// The developer payload is always empty.
			Bundle buyIntentBundle = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A store refusal is reported at once and nothing is stored; for example response 1
			// becomes IabResult(1, "Unable to buy item gem.").
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the intent is started so the result can be matched; a newer call
			// replaces an older pending listener.
			requestCode_ = requestCode;
			purchaseListener_ = listener;
			// An empty fill-in Intent and zero flags leave the PendingIntent as the service built
			// it.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clears the listener just stored, so a later stray result is not matched to this
			// failed launch.
			purchaseListener_ = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			// Thrown by getBuyIntent, before any listener is stored.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Takes the purchase screen's result. Returns false when the result is not for the purchase
	 * flow that this helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Claims a result only when its request code matches and a purchase is pending; with 10001
		// pending, a result for 10002 returns false and no callback runs.
		if (requestCode != requestCode_ || purchaseListener_ == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener_;
		// Cleared before any callback, so each purchase flow reports at most once.
		purchaseListener_ = null;

		// Any result code other than RESULT_OK, including RESULT_CANCELED, becomes -1005 without
		// data being read.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to 0 and counts as success.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in purchase result."), null);
			return true;
		}
		try {
			// Parsing comes first so that a failed verification can still name the sku; malformed
			// JSON is reported as -1002 before any check.
			Purchase purchase = new Purchase(purchaseData, signature);
			if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku() + "."), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Reads every owned item, following continuation tokens. Item details are not queried, so
	 * querySkuDetails and moreSkus are not used.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Blocks on the service's IPC calls, so it belongs off the main thread;
		// queryInventoryAsync runs it on a worker.
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		String continueToken = null;
		try {
			do {
				// The first page is asked for with a null token, and each later page with the
				// token the previous page returned.
				Bundle owned = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are read in parallel, entry i of each being one purchase.
				for (int i = 0; i < dataList.size(); i++) {
					// One unverified item fails the whole query, so no partial Inventory is
					// returned.
					if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
						throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
					}
					inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
				}
				// TextUtils.isEmpty treats null and an empty token alike, so either one ends
				// paging.
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// Checked on the caller's thread, so a call before setup throws there rather than on the
		// worker.
		checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success and is replaced by the exception's result, so the listener
				// gets either an Inventory or a failure with null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, null);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult resultFinal = result;
				final Inventory invFinal = inv;
				// Posting to the main looper puts the callback on the main thread, whichever
				// thread called this method.
				mainThread_.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(resultFinal, invFinal);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Consumes by purchase token; a nonzero response is passed through as the
					// result code with an error message.
					int response = service_.consumePurchase(API_VERSION, context_.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() + "."
							: "Error consuming sku " + purchase.getSku() + ".");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult resultFinal = result;
				mainThread_.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, resultFinal);
					}
				});
			}
		}).start();
	}

	/**
	 * Logs first, so the name of the failing operation reaches the debug log.
	 */
	private void checkSetupDone(String operation) {
		if (!setupDone_) {
			Logger.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * True only when the signature is the store's SHA1withRSA signature of the data under the
	 * app's public key (X.509, base64).
	 */
	private boolean verifyPurchase(String data, String signature) {
		// The key is decoded and parsed again on every call.
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey_, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			// A mismatch returns false without throwing.
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			Logger.e(TAG, "Purchase signature check failed: " + e);
			return false;
		}
	}

	private final Context context_;
	private final String publicKey_;
	private final Handler mainThread_ = new Handler(Looper.getMainLooper());
	private IInAppBillingService service_;
	private ServiceConnection connection_;
	private boolean setupDone_ = false;
	/**
	 * Meaningful only while purchaseListener_ is non-null.
	 */
	private int requestCode_;
	/**
	 * Non-null only between a started purchase flow and its result, dispose or a send failure.
	 */
	private OnIabPurchaseFinishedListener purchaseListener_;
}
