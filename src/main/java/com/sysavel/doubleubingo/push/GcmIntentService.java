package com.sysavel.doubleubingo.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles GCM intents on the IntentService worker thread. A data message with a non-blank
 * "message" becomes notification id 1 plus a toast. The fields hold the latest push's values; each
 * push hands its own to setNotification.
 */
public class GcmIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 1;
	
	private NotificationManager mNotificationManager;
	
	NotificationCompat.Builder builder;
	private String eventcode;
	private String title;
	private String message;
	private String image_url;
	public void removeFromCache(String imageUri) {
		DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
		MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
	}
	private static final String TAG = "GcmIntentService";
	private DisplayImageOptions options = null;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle extras = intent.getExtras();
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		final String messageType = gcm.getMessageType(intent);

		// Intents with no extras are not processed, but the wakeful hold below is still released.
		boolean imageLoading = false;
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Logger.e(TAG, "Error: " + extras.toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Logger.e(TAG, "Deleted: " + extras.toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				imageLoading = sendNotification(extras, intent);
				Logger.i(TAG, "Received: " + extras.toString());
			}
		}

		// Reached for every intent. A push whose image is loading keeps the wakeful hold until the
		// load posted by downloadPushImage ends.
		if (!imageLoading)
			GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Returns true when an image load has started; that load then releases intent's wakeful hold.
	 */
	private boolean sendNotification(final Bundle extras, final Intent intent) {
		// Stored in fields; setNotification gets this push's values, possibly later from the
		// image-load callback on the main thread.
		title = extras.getString("title");
		message = extras.getString("message");
		final String pushtype = extras.getString("push_type");
		final String image_url = extras.getString("image_url");
		eventcode = extras.getString("event_code");
		Logger.i(TAG, "pushtype : " + pushtype);
		Logger.i(TAG, "image_url : " + image_url);
		Logger.i(TAG, "eventcode : " + eventcode);
		Logger.i(TAG, "sendNotification() / title : " + title + " / " + message);
		
		// Skip pushes without a message
		if (message == null || TextUtils.isEmpty(message.trim())) {
			Logger.d(TAG, "sendNotification() / message is empty.");
			return false;
		}
		
		// With an image URL the notification is posted only from the load callback. Without one it
		// is posted now, with no big picture.
		if (!TextUtils.isEmpty(image_url)) {
			downloadPushImage(image_url, intent);
			return true;
		} else {
			setNotification(getApplicationContext(), null, title, message, eventcode);
		}
		return false;
	}

	public void downloadPushImage(final String url, final Intent intent) {
		// The fields keep the latest push; the delayed runnable reads this push's values.
		final String pushTitle = title, pushMessage = message, pushEventcode = eventcode;
		// The load starts on the main looper 1 s later, after onHandleIntent has returned.
		Handler handler = new Handler(Looper.getMainLooper());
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
				// The shared ImageLoader singleton is destroyed and re-created with the default
				// configuration on every push, replacing any configuration set elsewhere.
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				// options is null, so library defaults apply. If loading fails, the notification
				// is posted without the big picture. Either way the wakeful hold is released.
				ImageLoader.getInstance().loadImage(url, targetSize, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						setNotification(getApplicationContext(), loadedImage, pushTitle, pushMessage, pushEventcode);
						GcmBroadcastReceiver.completeWakefulIntent(intent);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						setNotification(getApplicationContext(), null, pushTitle, pushMessage, pushEventcode);
						GcmBroadcastReceiver.completeWakefulIntent(intent);
					}
				});
			}
		}, 1000);
	}

	/**
	 * Posts under NOTIFICATION_ID, so each push replaces the previous one from this service. A
	 * toast follows on the main thread.
	 */
	private void setNotification(final Context context, Bitmap banner, final String title, final String message,
			final String eventcode) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent playIntent = new Intent(this, PluginAndroidActivity.class);
		playIntent.putExtra("event_code", eventcode);
		Logger.d(TAG, "notificationWithBigPicture() / eventcode : " + eventcode);

		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		// The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
		// its event_code extra for each push.
		PendingIntent pIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setContentTitle(title).setContentText(message)
				.setSmallIcon(R.drawable.ic_small).setLargeIcon(largeIcon).setAutoCancel(true) // notification
																		// will be
																		// removed
																		// once
																		// clicked
				.setTicker(message).setDefaults(Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX);

		if (banner != null) {
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			style.setBigContentTitle(title);
			style.setSummaryText(message);
			style.bigLargeIcon(largeIcon);
			style.bigPicture(banner);

			mBuilder.setStyle(style);
		}

		mBuilder.setContentIntent(pIntent);
		Notification noti = mBuilder.build();

		// Set on the built Notification after build(), so this layout replaces the builder's
		// collapsed view.
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_layout);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) { // Explicit text colors on API 21+
			contentView.setTextColor(R.id.custom_noti_subject, Color.BLACK);
			contentView.setTextColor(R.id.custom_noti_message, Color.GRAY);
			contentView.setTextColor(R.id.custom_noti_time, Color.GRAY);
		}

		contentView.setTextViewText(R.id.custom_noti_subject, title);
		contentView.setTextViewText(R.id.custom_noti_message, message);
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// "a hh:mm" gives the AM/PM marker, then 12-hour time in the default locale, for example
		// "PM 03:07".
		SimpleDateFormat sdfNow = new SimpleDateFormat("a hh:mm");
		String time_str = sdfNow.format(date);
		contentView.setTextViewText(R.id.custom_noti_time, "" + time_str + "  ");
		noti.contentView = contentView;

		mNotificationManager.notify(NOTIFICATION_ID, noti);
		// A Toast needs a Looper thread, so it is posted to the main looper, because this method
		// can run on the IntentService worker thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.toast_layout, null);
				TextView message_textview = (TextView) layout.findViewById(R.id.notification_message);
				message_textview.setText(message);

				Toast toast = new Toast(getApplicationContext());
				toast.setGravity(Gravity.TOP, 0, 200);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		});

	}
}
