package base.helper.display.tools;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the SDK's activity tracker: keeps the live activities in creation order and
 * the one set up last as the current one.
 */
public class ActivityMonitor {

    private static final List<Activity> activities = new ArrayList<>();
    private static Activity current;

    public static synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void remove(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = null;
        }
    }

    public static synchronized void setup(Activity activity) {
        current = activity;
    }

    public static synchronized List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    public static synchronized Activity getCurrent() {
        return current;
    }
}
