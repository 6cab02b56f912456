/*
 * Shows a WallpaperInstallView and, when its install button is clicked, reads the picture the view
 * saved as wallpaper.jpg in the app's external files directory and hands it to WallpaperManager.
 * Only after that call succeeds does it set the apply_wallpaper preference and finish. Resume and
 * pause are passed on to the view, and resume only restarts its preview once the view has been
 * laid out.
 */
package com.bralerix.plugin.activity;

import storage.local.prefs.util.Prefs;

import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.anime.cat.boy.R;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper and sets it as the system wallpaper on install.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        wallpaperView = findViewById(R.id.wallpaper);
        wallpaperView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaper();
            }
        });
    }

    /**
     * Sets the picture that the view saved to wallpaper.jpg, stores apply_wallpaper and closes.
     */
    private void setWallpaper() {
        // getExternalFilesDir(null) must name the same directory the view writes to, or the file
        // is not found.
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        // Try-with-resources closes the stream whether setStream returns or throws.
        try (InputStream in = new FileInputStream(file)) {
            WallpaperManager.getInstance(this).setStream(in);
            Prefs.putBoolean(this, "apply_wallpaper", true);
            // The preference is set and the screen closed only after setStream has returned
            // without an exception.
            finish();
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException, so the screen
            // stays open with apply_wallpaper unchanged.
            Log.w("WallpaperActivity", "wallpaper not set", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the first layout the view is not restarted from here.
        if (wallpaperView.isLaidOut()) {
            wallpaperView.restartPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimations();
    }
}
