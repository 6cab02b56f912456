package com.bralerix.plugin.manager;

import storage.local.prefs.util.Prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Knows the keyboard app this theme belongs to and applies the theme in it.
 */
public class AppManager {

    /**
     * Created lazily; getInstance is synchronized so only one instance is made.
     */
    private static AppManager instance;

    private String keyboardPackage;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * Reads the keyboard app's package name from the manifest's KEYBOARD_PACKAGE meta-data.
     */
    public void init() {
        // Uses the context from App.getInstance(), so App must exist before init runs.
        Context context = App.getInstance();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            keyboardPackage = info.metaData.getString("KEYBOARD_PACKAGE");
        } catch (PackageManager.NameNotFoundException e) {
            // Left null when this package cannot be looked up.
            keyboardPackage = null;
        }
    }

    public String getKeyboardPackage() {
        return keyboardPackage;
    }

    /**
     * Starts the keyboard app with this theme's package name and stores apply_kb; when the
     * keyboard app is not installed, opens its store page instead.
     */
    public void applyTheme(Context context) {
        // PackageManager returns null when the keyboard app is not installed or has no launcher
        // activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(keyboardPackage);
        if (intent != null) {
            intent.putExtra("theme_package", context.getPackageName());
            // apply_kb is stored only on this path; opening the store leaves it unset.
            Prefs.putBoolean(context, "apply_kb", true);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + keyboardPackage));
        }
        // The caller may be a receiver context rather than an Activity, and starting an activity
        // from such a context needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
