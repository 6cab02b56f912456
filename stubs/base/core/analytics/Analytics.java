package base.core.analytics;

import base.helper.event.model.EventParams;

import android.content.Context;
import android.util.Log;

/**
 * Replacement for the analytics SDK. There is no analytics server here, so every event is written
 * to android.util.Log under the tag "Analytics" with all of its fields.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void init(Context context, String appKey, String appSecret) {
        Log.i(TAG, "init appKey=" + appKey);
    }

    public static void reportEvent(Context context, String name, String packageName,
                                   EventParams params) {
        Log.i(TAG, name + " package=" + packageName + (params == null ? "" : " " + params));
    }

    public static void logEvent(Context context, String name, String value) {
        Log.i(TAG, name + " " + value);
    }
}
