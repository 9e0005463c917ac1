/*
 * Keeps the broadcast's Context and Intent in fields so that work done after onReceive returns can
 * still use them. onReceive validates the message and calls downloadLocalPushImage. That method
 * picks a banner URL from the message text and posts a main-thread runnable, which rebuilds the
 * ImageLoader singleton and loads the image; both loader callbacks end in setLocalPush.
 * setLocalPush reads the message again from the stored intent. A separate synchronous download
 * path chains three helpers, and each of them swallows its checked exception.
 */
package com.sysavel.doubleubingo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sysavel.doubleubingo.PluginAndroidActivity;
import com.sysavel.doubleubingo.R;
import com.sysavel.doubleubingo.utils.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles locally scheduled pushes carrying a "message" extra. A banner image is loaded 1 s later;
 * when it arrives or fails, notification id 2 is posted only if the activity is not in the
 * foreground, and a toast is shown either way.
 */
public class LocalPushReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 2;
	private static final String TAG = "LocalPushReceiver";
	private DisplayImageOptions options = null;
	/**
	 * Kept so the delayed runnable and the loader callbacks can reach resources after onReceive
	 * has returned. A later broadcast to the same instance replaces both fields.
	 */
	private Context mContext;
	private Intent mIntent;
	/**
	 * Read by the loader runnable only when it runs, so it holds the URL set most recently by
	 * downloadLocalPushImage.
	 */
	private String image_url = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
		String message = mIntent.getStringExtra("message");
		Logger.d(TAG, "onReceive() / message : " + message);
		// Skip pushes without a message
		if (message == null || TextUtils.isEmpty(message.trim())) {
			Logger.d(TAG, "onReceive() / message is empty.");
			return;
		}
		image_url = intent.getStringExtra("image_url");
		downloadLocalPushImage();
	}

	/**
	 * Blocking network read on the calling thread; each helper in the chain yields null on its own
	 * caught failure.
	 */
	protected Bitmap downloadImage(String address) {
		URL url = getUrlFromString(address);
		InputStream in = getInputStream(url);
		Bitmap bitmap = decodeBitmap(in);
		return bitmap;
	}

	/**
	 * The "Spin" test is case-sensitive, so "Daily Spin ready" selects the spin banner and "daily
	 * spin" selects the stamp one. It needs mIntent set with a non-null message, which onReceive
	 * ensures before calling.
	 */
	public void downloadLocalPushImage() {
		Logger.d(TAG, "downloadLocalPushImage()");

		if (mIntent.getStringExtra("message").contains("Spin")) {
			image_url = "http://game-assets.example/facebook/images/push/mobile_daily_spin_lite.png";
		} else {// stamp
			image_url = "http://game-assets.example/facebook/images/push/mobile_daily_stamp_lite.png";
		}

		Handler handler = new Handler(Looper.getMainLooper());
		// Runs on the main looper 1000 ms later, after onReceive has already returned.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ImageSize targetSize = new ImageSize(900, 450); // result Bitmap
																// will be
																// fit to this
																// size
				// Load image, decode it to Bitmap and return Bitmap to callback

				if (ImageLoader.getInstance().isInited())
					ImageLoader.getInstance().destroy();
				// Destroying any earlier state first means every load uses a default configuration
				// built from this receiver's context.
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext.getApplicationContext()));
				// If loading fails, the notification and the toast are shown without the banner.
				ImageLoader.getInstance().loadImage(image_url, targetSize, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						setLocalPush(loadedImage);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						setLocalPush(null);
					}
				});
			}
		}, 1000);
	}

	public void setLocalPush(Bitmap banner) {
		Logger.d(TAG, "setLocalPush()");
		// Read again from the stored intent; onReceive has already rejected blank values.
		final String message = mIntent.getStringExtra("message");

		// The notification is posted only while the activity is not in the foreground; the toast
		// below runs in both cases.
		if (!PluginAndroidActivity.isForeground()) {
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Request code 0, no flags and no extras, so tapping the notification just opens the
			// activity.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, PluginAndroidActivity.class), 0);

			Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);

			// The fixed title "Sample Game" is used here, in the big-picture style and in the
			// custom layout.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setContentTitle("Sample Game").setContentText(message)
					.setSmallIcon(R.drawable.ic_small).setLargeIcon(largeIcon).setAutoCancel(true) // notification
																					// will
																					// be
																					// removed
																					// once
																					// clicked
					.setTicker(message).setDefaults(Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX);

			if (banner != null) {
				Logger.d(TAG, "banner not null");
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.setBigContentTitle("Sample Game");
				style.setSummaryText(message);
				style.bigLargeIcon(largeIcon);
				style.bigPicture(banner);

				mBuilder.setStyle(style);
			} else
				Logger.d(TAG, "banner null");
			mBuilder.setContentIntent(contentIntent);
			Notification noti = mBuilder.build();
			// Assigned after build() as the notification's collapsed view; the big-picture style,
			// when set, shapes only the expanded view.
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_layout);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) { // Explicit text colors on API 21+
				contentView.setTextColor(R.id.custom_noti_subject, Color.BLACK);
				contentView.setTextColor(R.id.custom_noti_message, Color.GRAY);
				contentView.setTextColor(R.id.custom_noti_time, Color.GRAY);
			}

			contentView.setTextViewText(R.id.custom_noti_subject, "Sample Game");
			contentView.setTextViewText(R.id.custom_noti_message, message);
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			// "a hh:mm" puts the AM/PM marker first, then 12-hour time in the default locale, so
			// 14:05 becomes "PM 02:05" in English; two spaces are appended below.
			SimpleDateFormat sdfNow = new SimpleDateFormat("a hh:mm");
			String time_str = sdfNow.format(date);
			contentView.setTextViewText(R.id.custom_noti_time, "" + time_str + "  ");
			noti.contentView = contentView;

			// A fixed id of 2 means each local push replaces the previous one still shown.
			notificationManager.notify(NOTIFICATION_ID, noti);
		}
		Handler handler = new Handler(Looper.getMainLooper());
		// Toast at the top, offset 200 px down, showing the same message.
		handler.post(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.toast_layout, null);
				TextView message_textview = (TextView) layout.findViewById(R.id.notification_message);
				message_textview.setText(message);

				Toast toast = new Toast(mContext.getApplicationContext());
				toast.setGravity(Gravity.TOP, 0, 200);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});

	}

	/**
	 * Returns null when the address is malformed.
	 */
	private URL getUrlFromString(String address) {
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException ex) {
		}
		return url;
	}

	/**
	 * Returns null when connecting or opening the stream throws an IOException.
	 */
	private InputStream getInputStream(URL url) {
		InputStream in = null;
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			in = conn.getInputStream();
		} catch (IOException ex) {
		}
		return in;
	}

	/**
	 * The stream is closed after decoding; an IOException from close gives null even if decoding
	 * succeeded.
	 */
	private Bitmap decodeBitmap(InputStream in) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException ex) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Interruption is printed and not rethrown, and the thread's interrupt flag stays cleared.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

}
