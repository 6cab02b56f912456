/*
 * Robolectric tests of the App's startup and background pieces. Reported analytics events are read
 * back as the messages logged under the tag Analytics. Work the App posts to its worker thread
 * runs only when the tests idle that thread's looper. The tests cover first- and second-launch
 * reporting, upgrade detection, task order on the worker, clearing Glide's caches under memory
 * pressure, applying the theme when the keyboard app is installed, and boot reporting.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import base.helper.display.tools.ActivityMonitor;
import storage.local.prefs.util.Prefs;

import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.LastVersionChecker;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Robolectric creates the App from the manifest and has already run its onCreate before each
     * test.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.add(item.msg);
        }
        return events;
    }

    private void idleWorker() {
        // Runs everything posted to the worker's looper so far; without this those tasks stay
        // queued.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
    }

    @Test
    public void firstLaunchReportsAndRegistersEverything() {
        // The full event list is the failure message, so a mismatch shows what was reported.
        assertTrue(events().toString(), events().contains("app_launch package=" + app.getPackageName()
                + " {name=Keyboard Theme, app_version=4, kbd_version=0}"));
        assertTrue(events().contains("app_install package=" + app.getPackageName()));
        // The launch flag and last_version are written on the worker, so they can be read only
        // after it is idled.
        idleWorker();
        // The default is true, so false proves the flag was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));
        assertEquals(4, Prefs.getInt(app, "last_version", 0));

        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PackageInstallReceiver));

        // A plain Activity is enough to check that ActivityMonitor adds a created activity, marks
        // it current and drops it on destroy.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        assertTrue(ActivityMonitor.getActivities().contains(controller.get()));
        assertEquals(controller.get(), ActivityMonitor.getCurrent());
        controller.destroy();
        assertFalse(ActivityMonitor.getActivities().contains(controller.get()));
    }

    @Test
    public void secondLaunchReportsStartOnly() {
        // Flushing the first launch's writes first makes the second onCreate behave like a later
        // launch, which should report only init and app_start.
        idleWorker();
        ShadowLog.clear();
        app.onCreate();
        assertEquals(List.of("init appKey=YOUR_APP_KEY", "app_start package=" + app.getPackageName()),
                events());
    }

    @Test
    public void upgradeFromBuildWithoutLastVersionIsReported() {
        // Moving lastUpdateTime away from firstInstallTime makes LastVersionChecker pick
        // app_upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .lastUpdateTime += 1000;
        ShadowLog.clear();
        new LastVersionChecker(app).check();
        assertEquals(List.of("app_upgrade package=" + app.getPackageName()), events());
    }

    @Test
    public void workerRunsTasksInOrder() {
        List<String> ran = new ArrayList<>();
        // A null task posted first must not stop or reorder the three tasks after it, which must
        // run on the thread named Worker.
        App.postTask(null);
        for (int i = 0; i < 3; i++) {
            final int task = i;
            App.postTask(() -> ran.add(task + " " + Thread.currentThread().getName()));
        }
        idleWorker();
        assertEquals(List.of("0 Worker", "1 Worker", "2 Worker"), ran);
    }

    @Test
    public void lowMemoryClearsGlideCaches() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // A bitmap put into the pool must no longer be returned once the cache is cleared, first
        // after onLowMemory and then after onTrimMemory.
        pool.put(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(4, 4, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void keyboardInstallAppliesTheTheme() {
        TestHelper.installKeyboard(app);
        // A package other than the keyboard must not start any activity.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        // Broadcasts are delivered on the main looper, so it is idled before the result is
        // checked.
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + TestHelper.KEYBOARD)));
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TestHelper.KEYBOARD, started.getComponent().getPackageName());
        assertEquals(app.getPackageName(), started.getStringExtra("theme_package"));
        assertTrue(Prefs.getBoolean(app, "apply_kb"));
    }

    @Test
    public void bootIsReported() {
        // The boot event shows up only because startup has already enabled BootReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(events().contains("boot_completed package=" + app.getPackageName()));
    }
}
