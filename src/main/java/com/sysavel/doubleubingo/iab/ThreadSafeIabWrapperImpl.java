/*
 * A single, lazily created instance wraps one IabWrapperImpl. The four billing calls are queued
 * onto the main looper and return at once, then run later in the order they were posted. Activity
 * results and disposal pass straight through on the caller's thread.
 */
package com.sysavel.doubleubingo.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sysavel.doubleubingo.iab.util.IabHelper;

// Forwards billing calls to the wrapped implementation on the main thread.
public class ThreadSafeIabWrapperImpl implements IIabWrapper {

	private static ThreadSafeIabWrapperImpl instance_ = null;

	/**
	 * The activity from the first call is kept; the argument is ignored on later calls.
	 */
	public static ThreadSafeIabWrapperImpl getInstance(Activity activity) {
		if (instance_ == null) {
			instance_ = new ThreadSafeIabWrapperImpl(activity);
		}
		return instance_;
	}
	
	private ThreadSafeIabWrapperImpl(Activity activity) {
		// singleton!
		impl_ = new IabWrapperImpl(activity);
	}

	@Override
	public void startSetup(
			final String base64EncodedPublicKey, 
			final IabHelper.OnIabSetupFinishedListener listener) {
		mainThread_.post(new Runnable(){
			@Override
			public void run() {
				impl_.startSetup(base64EncodedPublicKey, listener);
			}
		});
	}

	@Override
	public void getPurchases(final IabHelper.QueryInventoryFinishedListener listener) {
		mainThread_.post(new Runnable() {
			
			@Override
			public void run() {
				impl_.getPurchases(listener);
			}
		});
	}

	@Override
	public void purchase(final String pid, final IabHelper.OnIabPurchaseFinishedListener listener) {
		mainThread_.post(new Runnable() {

			@Override
			public void run() {
				impl_.purchase(pid, listener);
			}
		});
	}

	@Override
	public void consume(final String productId, final IabHelper.OnConsumeFinishedListener listener) {
		mainThread_.post(new Runnable() {

			@Override
			public void run() {
				impl_.consume(productId,
						listener);
			}
		});
	}

	@Override
	public void __handleActivityResult(int requestCode, int responseCode, Intent data) {
		impl_.__handleActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void __dispose() {
		impl_.__dispose();
	}

	IabWrapperImpl impl_;
	/**
	 * Bound to the main looper when the instance is built, so posting to it works from any thread.
	 */
	Handler mainThread_ = new Handler(Looper.getMainLooper());
}
