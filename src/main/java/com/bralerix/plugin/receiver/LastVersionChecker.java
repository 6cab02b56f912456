package com.bralerix.plugin.receiver;

import base.core.analytics.Analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Runs while no last_version is stored, which is either a fresh install or an upgrade from a build
 * that never stored it; an app that was never updated has the same install and update time.
 */
public class LastVersionChecker {

    private final Context context;

    public LastVersionChecker(Context context) {
        this.context = context;
    }

    public void check() {
        // If the app's own package is not found, nothing is reported.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Both times are milliseconds; any update after install makes lastUpdateTime larger,
            // so equality means never updated.
            String event = info.firstInstallTime == info.lastUpdateTime
                    ? "app_install" : "app_upgrade";
            Analytics.reportEvent(context, event, context.getPackageName(), null);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
