package com.smartcross.app;

import android.content.Context;

/**
 * Plain stand-in for the cross-promotion ad service: it only keeps the application context.
 */
public class SmartCrossInitializer {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }
}
