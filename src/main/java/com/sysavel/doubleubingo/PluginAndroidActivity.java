package com.sysavel.doubleubingo;

import android.content.Intent;

import com.sysavel.doubleubingo.iab.ThreadSafeIabWrapperImpl;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity. Tracks whether it is in the foreground, passes activity results to the
 * billing wrapper and releases the wrapper when destroyed.
 */
public class PluginAndroidActivity extends UnityPlayerActivity {

	private static boolean isForeground_ = false;

	public static boolean isForeground() {
		return isForeground_;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground_ = true;
	}

	@Override
	protected void onPause() {
		isForeground_ = false;
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ThreadSafeIabWrapperImpl.getInstance(this).__handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		ThreadSafeIabWrapperImpl.getInstance(this).__dispose();
		super.onDestroy();
	}
}
