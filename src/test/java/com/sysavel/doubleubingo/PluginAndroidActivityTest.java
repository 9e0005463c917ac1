/*
 * Robolectric test that the manifest's launch intent names PluginAndroidActivity and that its
 * foreground flag follows the lifecycle: false after create and start, true after resume, and
 * false again after pause.
 */
package com.sysavel.doubleubingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginAndroidActivityTest {

    @Test
    public void launcherStartsActivityThatIsForegroundBetweenResumeAndPause() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage reads the manifest's launcher entry, so this fails if another
        // activity becomes the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PluginAndroidActivity.class.getName(), launch.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        controller.create().start();
        assertFalse(PluginAndroidActivity.isForeground());
        controller.resume();
        assertTrue(PluginAndroidActivity.isForeground());
        controller.pause();
        assertFalse(PluginAndroidActivity.isForeground());
    }
}
