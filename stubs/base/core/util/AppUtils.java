package base.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Replacement for the SDK's app helpers: the channel and the keyboard package come from the
 * manifest's meta-data, versions from the PackageManager.
 */
public class AppUtils {

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * The versionCode of the keyboard app named by the KEYBOARD_PACKAGE meta-data, 0 when it is
     * not installed.
     */
    public static int getKeyboardVersion(Context context, String channel) {
        return getVersionCode(context, getMetaData(context, "KEYBOARD_PACKAGE"));
    }

    private static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
