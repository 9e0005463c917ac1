/*
 * Exercises the push path end to end under Robolectric, with a local HTTP server serving the game
 * assets and logging every requested path. push() delivers a push-service intent and starts
 * GcmIntentService from what the receiver asked for, while localPush() broadcasts straight to
 * LocalPushReceiver. Image loading and the service run on other threads, so waitFor() mixes looper
 * time with real sleeps before the tests inspect the posted notifications, the latest toast and
 * the wake lock. Tests that expect a local push to notify first pause PluginAndroidActivity, so
 * the game is in the background.
 */
package com.sysavel.doubleubingo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.sysavel.doubleubingo.PluginAndroidActivity;
import com.sysavel.doubleubingo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Paths asked of the asset server; tests compare it as a set, so repeated requests don't
     * matter.
     */
    private final List<String> requested = new ArrayList<>();
    private HttpServer assets;
    private Application app;

    /** Serves stubs/game-assets on 127.0.0.1:80, where the hosts file points game-assets.example. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Loopback port 80, so URLs with no port reach this server; a backlog of 0 leaves the
        // queue size to the system.
        assets = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        assets.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // The request path is resolved under stubs/game-assets, relative to the test run's
            // working directory.
            Path file = Paths.get("stubs/game-assets", exchange.getRequestURI().getPath());
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gets 404 with length -1, which HttpServer takes as no body,
            // so the write below sends nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        assets.start();
    }

    @After
    public void tearDown() {
        // Frees port 80 for the next test's server.
        assets.stop(0);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Lets main-looper time pass, with real time for image loading and the service's thread. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, up to 10 s of looper time and about 5 s of real time; it returns
        // even when done never holds, so callers assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // One last idle runs whatever other threads posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GcmIntentService push(String type, String message, String imageUrl) throws InterruptedException {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Hello").putExtra("message", message).putExtra("push_type", "1")
                .putExtra("event_code", "E7").putExtra("message_type", type).putExtra("image_url", imageUrl);
        // Ordered, as push-service intents arrive; the idle then lets the receiver run and ask for
        // the service.
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start, so the service is built here with that same intent
        // and given one start command (flags 0, start id 1).
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
    }

    private void assertShown(Notification notification, String title, String message) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
        FrameLayout parent = new FrameLayout(app);
        // Inflating the custom remote view checks the layout really shows the three fields, not
        // just the extras.
        parent.addView(notification.contentView.apply(app, parent));
        assertEquals(title, ((TextView) parent.findViewById(R.id.custom_noti_subject)).getText().toString());
        assertEquals(message, ((TextView) parent.findViewById(R.id.custom_noti_message)).getText().toString());
        // One non-blank word, a space, HH:MM and two trailing spaces, e.g. "PM 03:07  ".
        assertTrue(((TextView) parent.findViewById(R.id.custom_noti_time)).getText().toString()
                .matches("\\S+ \\d\\d:\\d\\d  "));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PluginAndroidActivity.class.getName(), tap.getComponent().getClassName());
        // Each shown push is also expected to toast the same message.
        assertEquals(message, toastText());
    }

    private String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; otherwise the text from the toast's custom layout.
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.notification_message)).getText().toString();
    }

    @Test
    public void pushPostsNotificationOneAndToastAndTapOpensTheGameWithEventCode() throws Exception {
        push(null, "Free coins", null);
        waitFor(() -> toastText() != null);
        Notification notification = notification(GcmIntentService.NOTIFICATION_ID);
        assertShown(notification, "Hello", "Free coins");
        assertEquals("E7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("event_code"));
        // With no image to fetch, the wake lock must already be released once the toast is up.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pushWithImageWaitsForItAndShowsBigPictureHoldingTheWakeLockUntilThen() throws Exception {
        GcmIntentService service = push("gcm", "Look", "http://127.0.0.1/facebook/images/push/mobile_daily_spin_lite.png");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Only real time passes here, not looper time, and the service is expected to stop itself
        // while the wake lock stays held for the pending image.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(wakeLock.isHeld());
        waitFor(() -> notification(GcmIntentService.NOTIFICATION_ID) != null);
        // The big-picture style shows the downloaded image reached the notification.
        assertEquals("android.app.Notification$BigPictureStyle",
                notification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEMPLATE));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void failedImageLoadsStillPostBothNotificationsWithoutPicture() throws Exception {
        // With the server down, the image request fails, yet the push must still post.
        assets.stop(0);
        Robolectric.buildActivity(PluginAndroidActivity.class).setup().pause();
        push("gcm", "Look", "http://127.0.0.1/facebook/images/push/mobile_daily_spin_lite.png");
        waitFor(() -> notification(GcmIntentService.NOTIFICATION_ID) != null);
        assertEquals("Look", notification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
        // No template extra means a plain notification, without the picture.
        assertNull(notification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEMPLATE));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        localPush("Come back");
        waitFor(() -> notification(LocalPushReceiver.NOTIFICATION_ID) != null);
        assertShown(notification(LocalPushReceiver.NOTIFICATION_ID), "Sample Game", "Come back");
    }

    @Test
    public void blankPushesAndErrorOrDeletedTypesPostNothing() throws Exception {
        // A blank message and the error and deleted types must each be dropped; waitFor(() ->
        // false) below runs all 100 rounds to give any late post its chance.
        push(null, "  ", null);
        push("send_error", "Free coins", null);
        push("deleted_messages", "Free coins", null);
        waitFor(() -> false);
        assertNull(notification(GcmIntentService.NOTIFICATION_ID));
        assertNull(toastText());
    }

    private void localPush(String message) throws InterruptedException {
        // Explicit intent, so only LocalPushReceiver receives it.
        app.sendBroadcast(new Intent(app, LocalPushReceiver.class).putExtra("message", message));
        waitFor(() -> toastText() != null);
    }

    @Test
    public void localPushInBackgroundPostsNotificationTwoWithStampBanner() throws Exception {
        Robolectric.buildActivity(PluginAndroidActivity.class).setup().pause();
        localPush("Come back");
        assertShown(notification(LocalPushReceiver.NOTIFICATION_ID), "Sample Game", "Come back");
        // For this message, the stamp banner is the only path requested.
        assertEquals(Collections.singleton("/facebook/images/push/mobile_daily_stamp_lite.png"), new HashSet<>(requested));
    }

    @Test
    public void localPushInForegroundOnlyToastsAndSpinPicksTheSpinBanner() throws Exception {
        // Not paused, so the activity stays resumed and the game is in the foreground.
        Robolectric.buildActivity(PluginAndroidActivity.class).setup();
        localPush("Daily Spin");
        assertEquals("Daily Spin", toastText());
        assertNull(notification(LocalPushReceiver.NOTIFICATION_ID));
        // The message "Daily Spin" leads to the spin banner instead of the stamp one.
        assertEquals(Collections.singleton("/facebook/images/push/mobile_daily_spin_lite.png"), new HashSet<>(requested));
    }

    @Test
    public void blankLocalPushGivesNothing() throws Exception {
        Robolectric.buildActivity(PluginAndroidActivity.class).setup().pause();
        localPush(" ");
        assertNull(notification(LocalPushReceiver.NOTIFICATION_ID));
        assertNull(toastText());
        // A blank message must stop before any banner is requested.
        assertEquals(0, requested.size());
    }
}
