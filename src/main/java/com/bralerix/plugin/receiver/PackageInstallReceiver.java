/*
 * register adds a runtime receiver for package-added broadcasts. onReceive compares the added
 * package's name with AppManager's keyboard package and applies the theme only on a match.
 */
package com.bralerix.plugin.receiver;

import com.bralerix.plugin.manager.AppManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Applies the theme as soon as the keyboard app is installed; other packages are ignored.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so a filter without this data scheme would not
        // match them.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppManager manager = AppManager.getInstance();
        // For package:other.app the scheme-specific part is other.app; equals is false when the
        // keyboard package is null.
        if (intent.getData() != null
                && intent.getData().getSchemeSpecificPart().equals(manager.getKeyboardPackage())) {
            manager.applyTheme(context);
        }
    }
}
