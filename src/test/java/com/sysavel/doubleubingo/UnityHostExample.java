/*
 * Drives a Robolectric-hosted PluginAndroidActivity and IabPlugin from a script of commands and
 * prints what each step produces. run binds the billing action to UnpaidBillingService, builds the
 * activity and starts a NetworkStatusMonitor. For each line it dispatches on the first word, lets
 * time pass, prints the setup or inventory state for those commands and calls report. The shown
 * map and the toasts counter persist across lines, so each notification or toast is printed once.
 */
package com.sysavel.doubleubingo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.UnpaidBillingService;
import com.sysavel.doubleubingo.iab.IabPlugin;
import com.sysavel.doubleubingo.network.INetworkStatusListener;
import com.sysavel.doubleubingo.network.NetworkStatusMonitor;
import com.sysavel.doubleubingo.push.GcmIntentService;
import com.sysavel.doubleubingo.push.LocalPushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the hosts' part: Android launches the game's activity, Play's billing service is the unpaid
 * stand-in and Unity's script drives the plug-in, one line of the file named by -Dhost.script at a
 * time. Run it with: mvn -q test -Dtest=UnityHostExample -Dhost.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last notification printed per id; report compares by identity to print only new
     * posts.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Counts the toasts printed so far, for comparison with ShadowToast's running count.
     */
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        // A bind of the Play billing action in this app now connects to UnpaidBillingService, so
        // setup runs without the store app.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new UnpaidBillingService());
        // setup() runs create, start and resume, so the activity is in the foreground when the
        // script starts.
        ActivityController<PluginAndroidActivity> game = Robolectric.buildActivity(PluginAndroidActivity.class).setup();
        IabPlugin plugin = IabPlugin.getInstance(game.get());
        NetworkStatusMonitor monitor = new NetworkStatusMonitor();
        monitor.setStatusListener(new INetworkStatusListener() {
            @Override
            public void onNetworkStatusChanged(int networkStatus) {
                System.out.println("  network status: " + networkStatus);
            }
        });
        monitor.start(game.get());
        // Gives the main looper and worker threads time before the first line is read.
        pass();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            System.out.println("> " + line);
            // Splits at the first space only; "push Hi|Body|" gives command "push" and argument
            // "Hi|Body|", and a bare command gets an empty argument.
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "setup": plugin.setupInAppBilling(); break;
                case "purchase": plugin.purchase(arg); break;
                case "inventory": plugin.checkPurchaseInventory(); break;
                case "consume": plugin.consume(arg); break;
                case "device": System.out.println("  device category: " + plugin.getDeviceCategory()); break;
                case "network": network(arg); break;
                // The -1 limit keeps trailing empty fields, so "Hi|Body|" yields three fields with
                // an empty image URL.
                case "push": push(arg.split("\\|", -1)); break;
                // An explicit intent, so only LocalPushReceiver gets it, with the argument as its
                // message extra.
                case "local": app.sendBroadcast(new Intent(app, LocalPushReceiver.class).putExtra("message", arg)); break;
                case "pause": game.pause(); break;
                case "resume": game.resume(); break;
                // continue skips pass and report for unknown commands.
                default: System.out.println("  unknown, skipped"); continue;
            }
            // Time passes before the state is read, so results posted by worker threads are
            // already in place.
            pass();
            switch (words[0]) {
                case "setup": System.out.println("  billing set up: " + plugin.IsInAppBillingSetup()); break;
                case "inventory": System.out.println("  remaining: " + plugin.checkRemainPurchaseInventory()); pass(); break;
                default: break;
            }
            report();
        }
    }

    private void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any kind other than "wifi" or "none" is reported as a connected mobile network.
        int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        // "none" clears the active network; every other kind installs a connected NetworkInfo of
        // the chosen type.
        shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, NetworkInfo.State.CONNECTED));
        // Sent after the state change, so receivers that query the ConnectivityManager see the new
        // network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The push service's delivery of TITLE|MESSAGE|IMAGE_URL; the started service runs as Android runs it. */
    private void push(String[] fields) {
        // Missing message or image fields become empty strings, and event_code is always
        // "example".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", fields[0])
                .putExtra("message", fields.length > 1 ? fields[1] : "")
                .putExtra("image_url", fields.length > 2 ? fields[2] : "").putExtra("event_code", "example");
        // Cleared first so getNextStartedService returns only the service started by this
        // broadcast.
        shadowOf(app).clearStartedServices();
        // Sent ordered, the form in which GcmBroadcastReceiver's setResultCode applies.
        app.sendOrderedBroadcast(intent, null);
        // Idling the main looper runs the receiver, which starts the wakeful service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // Robolectric does not run started services by itself, so the service is built with
            // the captured intent and given one start command with startId 1.
            Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        }
    }

    /** Four seconds on the main looper, two in real time for the worker threads. */
    private void pass() throws InterruptedException {
        // Sleeping between idles lets results that worker threads post run in a later step, not
        // only at the end.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void report() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only the two notification ids used by the push paths are checked.
        for (int id : new int[] {GcmIntentService.NOTIFICATION_ID, LocalPushReceiver.NOTIFICATION_ID}) {
            Notification notification = notifications.getNotification(id);
            // Map.put returns the previous notification for the id; a different object means a new
            // post, which is printed.
            if (notification != null && notification != shown.put(id, notification)) {
                System.out.println("  notification " + id + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        // Advances toasts up to ShadowToast's count, printing the latest toast's text once for
        // each toast shown since the last report.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            Toast toast = ShadowToast.getLatestToast();
            // Reads the text from the toast view's notification_message TextView, so toasts are
            // expected to use that layout.
            System.out.println("  toast: " + ((TextView) toast.getView().findViewById(R.id.notification_message)).getText());
        }
    }
}
