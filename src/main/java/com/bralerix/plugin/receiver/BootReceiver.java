/*
 * register switches the manifest-disabled component to enabled. DONT_KILL_APP keeps the running
 * process alive while the setting changes. From then on the system delivers the boot broadcast to
 * onReceive, which reports an analytics event tagged with this package's name.
 */
package com.bralerix.plugin.receiver;

import base.core.analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Reports "boot_completed" after the device boots. The manifest declares it disabled; register
 * enables it.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action reaching this receiver reports nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Analytics.reportEvent(context, "boot_completed", context.getPackageName(), null);
        }
    }
}
