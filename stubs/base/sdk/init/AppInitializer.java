package base.sdk.init;

import android.content.Context;

/**
 * Plain stand-in for the SDK initializer: it only keeps the application context.
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    private Context context;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
