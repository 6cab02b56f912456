/*
 * Robolectric tests of the wallpaper flow. MainActivity's set-as-wallpaper button starts
 * WallpaperActivity and passes its source extra along. WallpaperActivity saves its picture as
 * wallpaper.jpg, and install sets that file through WallpaperManager, sets apply_wallpaper and
 * finishes. The last test checks that the install button still ripples after its view is removed
 * and added back.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import storage.local.prefs.util.Prefs;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.RippleTextView;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.anime.cat.boy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setAsWallpaperOpensTheWallpaperScreen() {
        // The source extra given to MainActivity must be forwarded unchanged to the wallpaper
        // screen.
        Intent launch = new Intent(app, MainActivity.class).putExtra("source", "push");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("source"));
    }

    /** The app ships no "wallpaper" drawable, so the picture is keyboard_background. */
    @Test
    public void installSetsTheSavedPictureAsWallpaper() throws InterruptedException {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        ImageView picture = activity.findViewById(R.id.keyboard_screenshot);
        // Once the picture is shown, wallpaper.jpg is expected to have been written.
        TestHelper.waitFor(() -> picture.getDrawable() != null);
        Bitmap background = BitmapFactory.decodeResource(app.getResources(),
                R.drawable.keyboard_background);
        Bitmap saved = BitmapFactory.decodeFile(
                new File(app.getExternalFilesDir(null), "wallpaper.jpg").getPath());
        // Only the sizes are compared, because JPEG compression changes the pixels.
        assertEquals(background.getWidth(), saved.getWidth());
        assertEquals(background.getHeight(), saved.getHeight());

        activity.findViewById(R.id.install).performClick();
        // The WallpaperManager shadow keeps the bitmap set for the system wallpaper.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(saved.getWidth(), wallpaper.getWidth());
        assertTrue(Prefs.getBoolean(app, "apply_wallpaper"));
        // isFinishing shows that finish ran, which WallpaperActivity does only after setStream
        // succeeds.
        assertTrue(activity.isFinishing());
    }

    /** Taken out and put back, the view drops the listener it emptied on detach. */
    @Test
    public void reattachedWallpaperViewStillRipples() throws InterruptedException {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        // Pausing the Choreographer after setup lets ripple frames advance only with the clock in
        // waitFor, so isRippling can still be seen as true.
        ShadowChoreographer.setPaused(true);
        WallpaperInstallView view = activity.findViewById(R.id.wallpaper);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The restart after reattaching must start a new ripple on the install button.
        view.restartAnimation();
        RippleTextView install = activity.findViewById(R.id.install);
        TestHelper.waitFor(install::isRippling);
    }
}
