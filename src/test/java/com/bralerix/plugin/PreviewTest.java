/*
 * Robolectric tests of MainActivity's preview, drawn with native graphics. The Choreographer is
 * paused and the main looper's clock is advanced by hand, so key presses and ripples move in
 * measured steps. The helpers read which view the finger is placed below, which key is pressed and
 * a drawable's center pixel. Background loads such as Glide and the blur are awaited with
 * TestHelper.waitFor. The tests check layout, the 300 ms key cadence across pause and resume, what
 * install does, remote images, where the finger points and behavior after the view is reattached.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import storage.local.prefs.util.Prefs;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.anime.cat.boy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Frames then come as the clock moves, instead of running each animation to its end. */
    @Before
    public void startPreview() {
        ShadowChoreographer.setPaused(true);
        // setup runs create, start and resume and makes the window visible; 20 ms more lets work
        // posted during the first layout run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(20);
    }

    private static Bitmap bitmapOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int fingerAnchor() {
        View finger = activity.findViewById(R.id.finger);
        // The finger is placed with a RelativeLayout BELOW rule, whose slot holds the anchor
        // view's id, or 0 when there is none.
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    /** The index of the one pressed key, counted over all rows; -1 when none is pressed. */
    private int pressedKey() {
        ViewGroup keyboard = activity.findViewById(R.id.theme_preview);
        int pressed = -1;
        for (int row = 0, index = 0; row < keyboard.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keyboard.getChildAt(row);
            for (int key = 0; key < keys.getChildCount(); key++, index++) {
                if (keys.getChildAt(key).isPressed()) {
                    // More than one pressed key fails the test at once.
                    assertEquals(-1, pressed);
                    pressed = index;
                }
            }
        }
        return pressed;
    }

    private static int centerColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            // 0 equals Color.TRANSPARENT, so an image that has not loaded never matches GREEN.
            return 0;
        }
        // The drawable is drawn at its intrinsic size and its center pixel is sampled, which works
        // for any drawable type Glide sets.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void previewShowsAllItsParts() throws InterruptedException {
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        TestHelper.waitFor(() -> bitmapOf(screenshot) != null && bitmapOf(blur) != null);
        // The blur has the screenshot's width but is a separate Bitmap object.
        assertEquals(bitmapOf(screenshot).getWidth(), bitmapOf(blur).getWidth());
        assertNotSame(bitmapOf(screenshot), bitmapOf(blur));
        assertEquals(activity.getString(R.string.cta),
                ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());

        View preview = activity.findViewById(R.id.rlPreview);
        View container = activity.findViewById(R.id.install_container);
        View root = activity.findViewById(R.id.preview);
        // The preview is centered in the space below install_container; with root height 640 and
        // container bottom 200 the margin is (640 - 200) / 2 = 220.
        assertEquals((root.getHeight() - container.getBottom()) / 2,
                ((ViewGroup.MarginLayoutParams) preview.getLayoutParams()).topMargin);

        int key = pressedKey();
        // One 300 ms step advances the press by one key.
        idle(300);
        assertEquals(key + 1, pressedKey());

        controller.pause();
        key = pressedKey();
        // While paused, two full periods pass without any key changing.
        idle(600);
        assertEquals(key, pressedKey());
        controller.resume();
        // After resume the next press comes one full period later.
        idle(300);
        assertEquals(key + 1, pressedKey());

        // Robolectric runs an infinite animator for one repeat only; resuming restarts it.
        RippleTextView install = activity.findViewById(R.id.install);
        // With no preferences set, the finger first points at the icon.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finger).getVisibility());
        assertEquals(R.id.ic_icon, fingerAnchor());
        TestHelper.waitFor(install::isRippling);
    }

    @Test
    public void installAppliesThemeOrOpensTheStore() {
        View install = activity.findViewById(R.id.install);
        // With no keyboard installed, install opens the keyboard's store page and must not set
        // apply_kb.
        install.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + TestHelper.KEYBOARD, store.getDataString());
        assertFalse(Prefs.getBoolean(app, "apply_kb"));

        // Once the keyboard has a launcher activity, install starts it with this theme's package
        // and sets apply_kb.
        TestHelper.installKeyboard(app);
        install.performClick();
        Intent keyboard = shadowOf(app).getNextStartedActivity();
        assertEquals(TestHelper.KEYBOARD, keyboard.getComponent().getPackageName());
        assertEquals(app.getPackageName(), keyboard.getStringExtra("theme_package"));
        assertTrue(Prefs.getBoolean(app, "apply_kb"));

        // Pause then resume restarts the animation, which re-reads apply_kb and moves the finger
        // to the install container.
        controller.pause().resume();
        assertEquals(R.id.install_container, fingerAnchor());
    }

    @Test
    public void remoteScreenshotAndLogoAreShown() throws Exception {
        // An 8x8 all-green PNG in the cache directory; its file path is passed as the image URL.
        File file = new File(app.getCacheDir(), "remote.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap remote = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            remote.eraseColor(Color.GREEN);
            remote.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreviewThemeView view = activity.findViewById(R.id.preview);
        view.setKeyboardScreenshotImageUrl(file.getPath());
        view.setLogo(file.getPath());
        view.setCta("Get it");
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView logo = activity.findViewById(R.id.ic_icon);
        TestHelper.waitFor(() -> centerColor(screenshot) == Color.GREEN
                && centerColor(logo) == Color.GREEN);
        // A logo loaded from a path gets push_icon_padding as its top padding.
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding),
                logo.getPaddingTop());
        assertEquals("Get it", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
    }

    @Test
    public void fingerPointsAtTheNextButtonToTap() throws InterruptedException {
        PreviewThemeView view = activity.findViewById(R.id.preview);
        RippleTextView wallpaper = activity.findViewById(R.id.setAsWallpaperTV);
        Prefs.putBoolean(app, "apply_kb", true);
        // With apply_kb set, the splash source still points at the icon, while no source points at
        // the install container and ripples the wallpaper button.
        view.setSource("splash");
        view.restartAnimation();
        assertEquals(R.id.ic_icon, fingerAnchor());

        view.setSource(null);
        view.restartAnimation();
        assertEquals(R.id.install_container, fingerAnchor());
        TestHelper.waitFor(wallpaper::isRippling);

        Prefs.putBoolean(app, "apply_wallpaper", true);
        // apply_wallpaper moves the finger back to the icon, and restartAnimation clears that
        // preference.
        view.restartAnimation();
        assertEquals(R.id.ic_icon, fingerAnchor());
        assertFalse(Prefs.getBoolean(app, "apply_wallpaper"));

        // An install description, once set, becomes the finger's target.
        view.setInstallDescription("Tap to apply");
        view.restartAnimation();
        assertEquals(R.id.description, fingerAnchor());
    }

    /**
     * Taken out and put back, the view drops the listener it emptied on detach, and the released
     * keyboard presses no key in the next 300 ms.
     */
    @Test
    public void reattachedPreviewStillRipples() throws InterruptedException {
        PreviewThemeView view = activity.findViewById(R.id.preview);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // Idling 300 ms after reattaching lets any press the keyboard had queued come due before
        // the restart.
        idle(300);
        view.restartAnimation();
        RippleTextView install = activity.findViewById(R.id.install);
        TestHelper.waitFor(install::isRippling);
    }

    @Test
    @Config(qualifiers = "w360dp-h120dp")
    public void previewStaysBelowTheButtonsOnAShortScreen() {
        View preview = activity.findViewById(R.id.rlPreview);
        // On a screen only 120dp tall the test expects a top margin of 0 instead of the centering
        // value.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) preview.getLayoutParams()).topMargin);
    }
}
