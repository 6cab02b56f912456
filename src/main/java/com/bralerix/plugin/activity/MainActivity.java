package com.bralerix.plugin.activity;

import com.bralerix.plugin.manager.AppManager;
import com.bralerix.plugin.view.PreviewThemeView;
import com.ikeyboard.theme.anime.cat.boy.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: previews the theme and applies it in the keyboard app.
 */
public class MainActivity extends Activity {

    private PreviewThemeView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        previewView = findViewById(R.id.preview);
        // The keyboard is inflated before the setters below run, and a later layout pass starts
        // the preview.
        previewView.ensureKeyboardInflated();
        previewView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        previewView.setLogo(R.drawable.ic_logo);
        previewView.setCta(R.string.cta);
        // This is null when the launch carries no "source" extra.
        previewView.setSource(getIntent().getStringExtra("source"));
        previewView.setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is needed because a bare this here would be the click
                // listener, not a Context.
                AppManager.getInstance().applyTheme(MainActivity.this);
            }
        });
    }

    /**
     * The first layout starts the preview; later resumes restart it, which also moves the finger
     * to the button that is next to tap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Before the first layout, resume does nothing, so the preview is not started twice.
        if (previewView.isLaidOut()) {
            previewView.restartAnimation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Key presses and ripples stop while the screen is hidden; onResume starts them again.
        previewView.stopAnimations();
    }
}
