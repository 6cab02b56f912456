/*
 * Sets up shared services when the process starts, reports a launch or start event, and records
 * version state in preferences. One lazily created worker HandlerThread backs postTask, which
 * reportLaunch uses to clear its first-launch flag off the main thread. The static instance is set
 * at the start of onCreate, so getInstance returns null before that. Activity lifecycle callbacks
 * keep ActivityMonitor in step with created and destroyed activities, and the memory callbacks are
 * forwarded to Glide.
 */
package com.bralerix.plugin.manager;

import base.core.analytics.Analytics;
import base.core.util.AppUtils;
import base.core.util.DebugConfig;
import base.sdk.init.AppInitializer;
import base.helper.event.model.EventParams;
import base.helper.display.tools.ActivityMonitor;
import storage.local.prefs.util.Prefs;
import com.bumptech.glide.Glide;
import com.ikeyboard.theme.anime.cat.boy.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.LastVersionChecker;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.SmartCrossInitializer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

public class App extends MultiDexApplication {

    /**
     * Assigned in onCreate and exposed only as a Context through getInstance.
     */
    private static App instance;

    /**
     * Both are created together on the first getWorkerHandler call and are not stopped anywhere in
     * this class, so tasks posted through the handler run one after another on a single thread.
     */
    private static Handler workerHandler;
    private static HandlerThread workerThread;

    /**
     * Null tasks are dropped silently. If no handler is available, the task runs on a fresh thread
     * instead, and then its order relative to other posted tasks is not kept.
     */
    public static void postTask(final Runnable task) {
        if (task == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(task);
        } else {
            Thread thread = new Thread(task);
            thread.start();
        }
    }

    public static Context getInstance() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first callers cannot start two threads. The Looper is read
     * after start(), and getLooper waits until the thread's looper is ready.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each created activity is handed to ActivityMonitor, paired with the remove call
                // in onActivityDestroyed.
                ActivityMonitor.add(activity);
                ActivityMonitor.setup(activity);
            }

            @Override public void onActivityStarted(Activity activity) {
            }

            @Override public void onActivityResumed(Activity activity) {
            }

            @Override public void onActivityPaused(Activity activity) {
            }

            @Override public void onActivityStopped(Activity activity) {
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override public void onActivityDestroyed(Activity activity) {
                ActivityMonitor.remove(activity);
            }
        });
    }

    /**
     * The "app_launch" flag defaults to true, so a run with empty preferences reports "app_launch"
     * with the name, version code and keyboard version. The flag is then cleared on the worker
     * thread with a synchronous commit, and later runs report "app_start" with no params. If the
     * process dies before the task runs, the next start reports "app_launch" again.
     */
    public void reportLaunch() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean appLaunch = prefs.getBoolean("app_launch", true);
        if (appLaunch) {
            String channel = AppUtils.getChannel(this);
            EventParams params = new EventParams();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", AppUtils.getVersionCode(this) + "");
            params.put("kbd_version", AppUtils.getKeyboardVersion(this, channel) + "");
            Analytics.reportEvent(this, "app_launch", getPackageName(), params);
            postTask(new Runnable() {
                @Override public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                     .edit()
                                     .putBoolean("app_launch", false)
                                     .commit();
                }
            });
        } else {
            Analytics.reportEvent(this, "app_start", getPackageName(), null);
        }
    }

    /**
     * Order matters: instance is set before any initializer can call getInstance, the worker
     * thread exists before reportLaunch posts to it, and Analytics is initialised before the first
     * event is reported.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        new DebugConfig.Builder().setDebug(false);
        getWorkerHandler();
        Analytics.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        SmartCrossInitializer.init(getApplicationContext());
        AppInitializer.getInstance().init(getApplicationContext());
        AppManager.getInstance().init();

        reportLaunch();

        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // 0 is the default when no version is stored, as on a fresh install, and only then does
        // LastVersionChecker run. The write below stores a non-zero value, so the check does not
        // repeat on later starts.
        int lastVersion = Prefs.getInt(this, "last_version", 0);
        if (lastVersion == 0) {
            new LastVersionChecker(this).check();
        }

        // Records this build's version.
        if (4 != lastVersion) {
            // Skipped when the stored value already matches, so there is no preference write on
            // every start.
            Prefs.putInt(this, "last_version", 4);
        }
        registerLifecycleCallbacks();
    }

    /**
     * Both memory callbacks pass the pressure on to Glide: its memory cache is cleared entirely on
     * low memory and trimmed by the given level otherwise.
     */
    @Override public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
