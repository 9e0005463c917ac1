/*
 * Robolectric tests of IabPlugin over PluginAndroidActivity, with UnpaidBillingService or
 * PaidService bound in place of the Play Store. Each test resets both singletons and captures
 * System.out, where the plug-in's messages are looked for. It then drives setup, purchase,
 * inventory and consume and asserts on the printed JSON, the stored purchase preference and the
 * setup flag. Purchases that PaidService reports carry FORGED_SIGNATURE, so the tests check that
 * such items are refused and are never stored or counted.
 */
package com.sysavel.doubleubingo.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.sysavel.doubleubingo.PluginAndroidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IabPluginTest {
    /**
     * One gem order with its token; PaidService serves this JSON, and the purchase tests feed it
     * back as purchase data.
     */
    private static final String PURCHASE_JSON =
            "{\"productId\":\"gem\",\"orderId\":\"order-1\",\"purchaseToken\":\"token-1\"}";
    /** Not a signature of PURCHASE_JSON by PUBLIC_KEY's owner: no such signature is made here. */
    private static final String FORGED_SIGNATURE = "Zm9yZ2VkIHNpZ25hdHVyZQ==";

    /** A store that says the user paid; it lies among the tests alone. */
    static class PaidService extends IInAppBillingService.Stub {
        /**
         * Returned by isBillingSupported; tests set 3 to refuse setup and 0 to allow it.
         */
        int supported = 0;
        /**
         * Counts setup checks so the retry timing can be asserted.
         */
        int setupCalls = 0;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            setupCalls++;
            return supported;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // A PendingIntent that the helper can start; what it opens does not matter, because
            // the tests supply the result themselves.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // One owned item and no continuation token, so queryInventory reads a single page.
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(PURCHASE_JSON)));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(FORGED_SIGNATURE)));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Consuming always succeeds here.
            return 0;
        }
    }

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Application app;
    private ActivityController<PluginAndroidActivity> controller;
    private IabPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // Both classes keep singletons in static instance_ fields; clearing them by reflection
        // gives each test a fresh plug-in tied to its own activity.
        for (Class<?> singleton : new Class<?>[] {IabPlugin.class, ThreadSafeIabWrapperImpl.class}) {
            Field instance = singleton.getDeclaredField("instance_");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Autoflush puts output in the buffer as soon as it is printed.
        System.setOut(new PrintStream(unity, true));
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(PluginAndroidActivity.class).setup();
        plugin = IabPlugin.getInstance(controller.get());
    }

    @After
    public void tearDown() {
        // Restores the real stdout so later tests and the runner print normally.
        System.setOut(stdout);
    }

    /**
     * Registers the service for the exact action and package that IabHelper binds with, so
     * bindService connects to it.
     */
    private void bind(IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), service);
    }

    /** Lets main-looper time pass, with real time for the helper's worker threads. */
    private void pass(long millis) throws InterruptedException {
        // Ten short sleeps with idles between them let posts from worker threads reach the looper
        // and run; only then is looper time advanced by millis, which fires delayed tasks.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void setUpWith(IBinder service) throws InterruptedException {
        bind(service);
        plugin.setupInAppBilling();
        pass(0);
        assertTrue(plugin.IsInAppBillingSetup());
        // Clears the setup output so assertions see only what the test's own calls print.
        unity.reset();
    }

    /**
     * Reads the preference where the plug-in keeps a purchase; null means nothing was stored.
     */
    private String storedPurchase() {
        return app.getSharedPreferences("com.sysavel.doubleubingo.PREFERENCE_DATA", Context.MODE_PRIVATE)
                .getString("com.sysavel.doubleubingo.PREFERENCE_KEY_PURCHASE", null);
    }

    @Test
    public void setupSucceedsWithTheStore() throws Exception {
        bind(new UnpaidBillingService());
        assertFalse(plugin.IsInAppBillingSetup());
        plugin.setupInAppBilling();
        pass(0);
        assertTrue(plugin.IsInAppBillingSetup());
    }

    @Test
    public void setupRetriesEverySecondUntilTheStoreAnswersZero() throws Exception {
        PaidService store = new PaidService();
        // 3 is BILLING_UNAVAILABLE, so the first setup fails.
        store.supported = 3;
        bind(store);
        plugin.setupInAppBilling();
        pass(0);
        assertFalse(plugin.IsInAppBillingSetup());
        // One call from the first connection.
        assertEquals(1, store.setupCalls);
        // No retry after 990 ms; the next 10 ms reach one second, the retry calls
        // isBillingSupported again and now gets 0.
        pass(990);
        assertEquals(1, store.setupCalls);
        store.supported = 0;
        pass(10);
        assertEquals(2, store.setupCalls);
        assertTrue(plugin.IsInAppBillingSetup());
    }

    @Test
    public void setupStaysFalseWithoutBillingService() throws Exception {
        // With the action unbindable, the bind fails; three seconds later setup has still not
        // succeeded.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        plugin.setupInAppBilling();
        pass(3000);
        assertFalse(plugin.IsInAppBillingSetup());
    }

    @Test
    public void purchaseRefusedByUnpaidStoreReachesUnity() throws Exception {
        setUpWith(new UnpaidBillingService());
        plugin.purchase("gem");
        pass(0);
        // The store's refusal code 1 reaches Unity as the error field with the helper's message.
        assertTrue(unity.toString(), unity.toString().contains(
                "PlatformMessageReceiver.OnPurchaseResult: {\"error\":1,\"message\":\"Unable to buy item gem.\"}"));
        assertEquals(null, storedPurchase());
    }

    @Test
    public void purchaseBeforeSetupReportsMinusOneASecondLater() throws Exception {
        plugin.purchase("gem");
        // Before setup the plug-in answers -1 only after one second: nothing at 990 ms, the
        // message at 1000 ms.
        pass(990);
        assertFalse(unity.toString().contains("\"error\":-1,"));
        pass(10);
        assertTrue(unity.toString(), unity.toString().contains("{\"error\":-1,\"message\":\"not setting in app billing.\"}"));
    }

    @Test
    public void paidPurchaseWithForgedSignatureIsRefusedThroughTheActivity() throws Exception {
        setUpWith(new PaidService());
        plugin.purchase("gem");
        pass(0);
        // The request the activity recorded gives the request code the helper stored.
        ShadowActivity.IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON)
                .putExtra("INAPP_DATA_SIGNATURE", FORGED_SIGNATURE);
        // Delivered through the activity's onActivityResult, which forwards it to the billing
        // wrapper.
        shadowOf(controller.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        pass(0);
        // -1003 is IABHELPER_VERIFICATION_FAILED; no success code is printed and nothing is
        // stored.
        assertTrue(unity.toString(), unity.toString().contains("{\"error\":-1003,"));
        assertFalse(unity.toString().contains("\"error\":0"));
        assertEquals(null, storedPurchase());
    }

    @Test
    public void activityResultsOfOtherRequestsOrCancelledAreHandled() throws Exception {
        setUpWith(new PaidService());
        plugin.purchase("gem");
        pass(0);
        int requestCode = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
        // A different request code is not claimed, so nothing reaches Unity.
        shadowOf(controller.get()).callOnActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent());
        assertEquals("", unity.toString());
        // A cancelled result with null data gives -1005 before data is read.
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(unity.toString(), unity.toString().contains("{\"error\":-1005,"));
    }

    @Test
    public void pendingPurchasesWithUnpaidStoreAreNone() throws Exception {
        setUpWith(new UnpaidBillingService());
        plugin.checkPurchaseInventory();
        pass(0);
        // The unpaid store owns nothing, so nothing is pending.
        assertEquals(0, plugin.checkRemainPurchaseInventory());
    }

    @Test
    public void ownedItemsWhoseSignaturesDoNotVerifyAreNotCounted() throws Exception {
        setUpWith(new PaidService());
        plugin.checkPurchaseInventory();
        pass(0);
        // The owned item fails verification, so the query fails and nothing is counted; consuming
        // gem then gives -2, as for an unowned item.
        assertEquals(0, plugin.checkRemainPurchaseInventory());
        plugin.consume("gem");
        pass(0);
        assertTrue(unity.toString(), unity.toString().contains("{\"error\":-2,"));
    }

    @Test
    public void consumeOfWhatIsNotOwnedGivesMinusTwo() throws Exception {
        setUpWith(new UnpaidBillingService());
        plugin.consume("gem");
        pass(0);
        assertTrue(unity.toString(), unity.toString().contains("{\"error\":-2,\"message\":\"consume result is empty.\"}"));
    }

    @Test
    public void deviceCategoryIsTwo() {
        // Asserts the category the plug-in reports under Robolectric's default device
        // configuration.
        assertEquals(2, plugin.getDeviceCategory());
    }

    @Test
    public void destroyingTheActivityUnbindsTheStore() throws Exception {
        setUpWith(new UnpaidBillingService());
        assertEquals(0, shadowOf(app).getUnboundServiceConnections().size());
        controller.pause().stop().destroy();
        // onDestroy calls the wrapper's __dispose, after which exactly one connection has been
        // unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
