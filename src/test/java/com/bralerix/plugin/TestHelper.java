package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What several tests share: the keyboard app's install and waiting for background work
 * (Glide, the blur) to reach the main thread.
 */
class TestHelper {

    static final String KEYBOARD = "com.example.keyboard";

    /** Installs the keyboard app with a launcher activity, as the store would. */
    static void installKeyboard(Context context) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = KEYBOARD;
        info.versionCode = 7;
        pm.installPackage(info);
        ComponentName main = new ComponentName(KEYBOARD, KEYBOARD + ".Main");
        // Without a MAIN/LAUNCHER activity, getLaunchIntentForPackage returns null and the store
        // path runs instead.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s of real and looper time. The condition is checked
        // first, so one that is already true returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // One last check after the final round, so a condition that just became true still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
