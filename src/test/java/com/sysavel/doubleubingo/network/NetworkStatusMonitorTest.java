/*
 * Drives NetworkStatusMonitor through Robolectric: network() fakes a connectivity broadcast and
 * pass() moves the main looper's clock, so each test pins when codes reach reports. The tests
 * expect reports only after start and never in its first two seconds. A report comes three seconds
 * after the last broadcast of a burst, with wifi as 1, mobile as 2 and no network as 0.
 */
package com.sysavel.doubleubingo.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusMonitorTest {
    /**
     * Every code the monitor hands its listener, in order; JUnit builds a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<Integer> reports = new ArrayList<>();
    private Activity activity;
    private NetworkStatusMonitor monitor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        monitor = new NetworkStatusMonitor();
        monitor.setStatusListener(reports::add);
    }

    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null state leaves no active network, which is expected to report 0; otherwise the
        // network is available with the given type and state.
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                null, type, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver now, so a following pass() counts from this broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void wifiConnectionIsReportedThreeSecondsAfterTheBroadcast() {
        monitor.start(activity);
        pass(2000);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // 2999 then 1 pins the delay to exactly 3000 ms after the broadcast at 2000.
        pass(2999);
        assertEquals(0, reports.size());
        pass(1);
        assertEquals(Arrays.asList(1), reports);
    }

    @Test
    public void firstTwoSecondsAreDroppedAndABurstGivesOneReportOfTheLatest() {
        monitor.start(activity);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Both broadcasts fall in the first two seconds after start (at 0 and 1999 ms), so nothing
        // arrives even 10 s later.
        pass(1999);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        pass(10000);
        assertEquals(0, reports.size());

        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        pass(1000);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        // Mobile at 13000 restarts the wait: the wifi report due at 15000 never shows, and only
        // mobile's 2 arrives at 16000.
        pass(3000);
        assertEquals(Arrays.asList(2), reports);
        network(0, null);
        pass(3000);
        assertEquals(Arrays.asList(2, 0), reports);
    }

    @Test
    public void connectingStatesAreNeverReported() {
        monitor.start(activity);
        pass(2000);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        pass(1000);
        // These come 1000 ms into the wait for wifi's report and cancel it too, besides never
        // being reported themselves.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
        pass(10000);
        assertEquals(0, reports.size());
    }

    @Test
    public void stopEndsReportsAndStartOrStopTwiceDoNothingMore() {
        monitor.start(activity);
        // Expecting exactly [1] below shows the second start adds no second report.
        monitor.start(activity);
        pass(2000);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        pass(3000);
        assertEquals(Arrays.asList(1), reports);
        monitor.stop(activity);
        monitor.stop(activity);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        pass(3000);
        assertEquals(Arrays.asList(1), reports);
    }
}
