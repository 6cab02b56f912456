/*
 * Shows the bundled wallpaper with an install button and the same animated finger-and-ripple hint
 * used by the theme preview. onFinishInflate resolves the child views and calls loadWallpaper,
 * which decodes a drawable named "wallpaper" (or a fallback), writes it to wallpaper.jpg in
 * external files storage and hands that file to Glide. On success the bitmap is also blurred into
 * the background, but only while attached. The first onLayout centers the preview above the
 * install button and starts the finger animator, whose repeats trigger ripples on the install
 * button.
 */
package com.bralerix.plugin.view;

import app.graphics.core.bitmap.BitmapFileHelper;
import app.graphics.core.bitmap.BlurHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.anime.cat.boy.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private ImageView wallpaperImage;
    private TextView descriptionView;
    private RippleTextView installButton;
    private ImageView blurBackground;
    private ImageView fingerView;

    private RippleAnimatorListener rippleListener;
    private ValueAnimator fingerAnimator;

    private RelativeLayout previewLayout;

    private boolean laidOut;
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * As in the theme preview, fingerAnimator must already exist. The listener is added once, and
     * later calls only change its target.
     */
    private void attachRipple(RippleTextView view) {
        if (rippleListener != null) {
            rippleListener.setRipple(view);
        } else {
            rippleListener = new RippleAnimatorListener(view, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    /**
     * Same detach-safe blur as the theme preview; a new executor is created per call and shut
     * down once its task ends, and blur failures are swallowed.
     */
    private void blurToBackground(final Bitmap bitmap) {

        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blur = BlurHelper.blur(bitmap, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blur);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        service.shutdown();
    }

    /**
     * Returns an unstarted animator that moves the finger distance pixels up and left each cycle
     * and restarts forever.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {

        PropertyValuesHolder fingerX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);

        PropertyValuesHolder fingerY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0,
                -distance);

        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, fingerX, fingerY);
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    /**
     * getIdentifier returns 0 when the package has no drawable named "wallpaper"; in that case, or
     * on any exception, keyboard_background is used.
     */
    private int resolveWallpaperRes(Resources resources, String packageName) {
        int result;
        try {
            result = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (result != 0) {
                return result;
            }
        } catch (Exception e) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Writes the chosen drawable to wallpaper.jpg in the app's external files directory. Returns
     * null if that directory is unavailable, if BitmapFileHelper.save reports failure or if
     * anything throws.
     */
    private File saveWallpaperFile(Context context) {
        File result = null;

        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return null;
            }

            Resources resources = context.getResources();
            Bitmap wallpaper = BitmapFactory.decodeResource(
                    resources, resolveWallpaperRes(resources, context.getPackageName()));
            File outFile = new File(dir, "wallpaper.jpg");
            if (BitmapFileHelper.save(wallpaper, outFile)) {
                result = outFile;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Always targets the install button, with the finger below the description. The math matches
     * the theme preview: x at three quarters of the width, y at the button's top margin plus half
     * its declared height.
     */
    private void updateFingerPosition() {

        ViewGroup.MarginLayoutParams targetLp;

        RelativeLayout.LayoutParams fingerLp = ((RelativeLayout.LayoutParams) fingerView
                .getLayoutParams());

        fingerLp.addRule(RelativeLayout.BELOW, R.id.description);
        targetLp = ((ViewGroup.MarginLayoutParams) installButton.getLayoutParams());


        int fingerMarginLeft = getWidth() * 3 / 4;
        fingerLp.setMargins(
                fingerMarginLeft,
                targetLp.topMargin + targetLp.height / 2,
                0,
                0);
        fingerView.setLayoutParams(fingerLp);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Example: a 2340px-tall display gives 8*2340/1080 = 17px of travel.
            int moveDistance = 8 * dm.heightPixels / 1080;
            fingerAnimator = createFingerAnimator(fingerView, moveDistance, 1000);
            attachRipple(installButton);
            fingerAnimator.start();
        } else {
            attachRipple(installButton);
        }
    }

    public void showPreview() {

        adjustPreviewMargin();

        updateFingerPosition();
    }

    /**
     * Same centering as the theme preview, measured against the install button's bottom. Height
     * 1600 with bottom 1200 gives 200; bottom 1700 gives 0 and scrolls by 100.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams)
                previewLayout.getLayoutParams());

        int topMargin = (getHeight() - installButton.getBottom()) / 2;

        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }

        marginLayoutParams.topMargin = topMargin;

        previewLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * updateFingerPosition creates and starts the animator if needed; cancel then start restarts
     * it from the first frame.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

    }

    public void stopAnimations() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

    }

    /**
     * pauseAnimations cancels rather than pauses, so restartPreview, an alias of restartAnimation,
     * begins a fresh cycle.
     */
    public void pauseAnimations() {
        stopAnimations();
    }

    public void restartPreview() {
        restartAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Removes the listener from the animator, clears its ripple references and cancels the
     * animator; the next attachRipple registers a new listener.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        if (rippleListener != null) {
            // fingerAnimator is non-null whenever rippleListener exists, because the listener is
            // only created after the animator.
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }

        if (fingerView != null) {
            fingerView.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        wallpaperImage = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);

        // Runs synchronously during inflation, so the decode and file write happen on the
        // inflating thread before the Glide request is queued.
        loadWallpaper();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag is set after showPreview, so the extra layout pass requested by its
        // layout-param changes does not run it again.
        if (!laidOut) {
            showPreview();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence description) {
        if (descriptionView == null || TextUtils.isEmpty(description)) {
            return;
        }

        descriptionView.setText(description);
        descriptionView.setVisibility(VISIBLE);
    }

    /**
     * Null listeners are ignored, so this method cannot remove an existing listener.
     */
    public void setOnInstallListener(final OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(final OnClickListener listener) {
        if (listener == null) {
            return;
        }

        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void loadWallpaper() {
        // The model is the file saved by saveWallpaperFile, or null if saving failed.
        Glide.with(getContext())
                .load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        // Glide often delivers asynchronously, after attach; a synchronous
                        // delivery before attach skips the blur. Returning false still lets Glide
                        // set the picture.
                        if (attached) {
                            blurToBackground(resource);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }
                })
                .into(wallpaperImage);
    }

    public static class RippleAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView ripple;
        ImageView finger;

        public RippleAnimatorListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView ripple) {
            if (this.ripple != null) {
                this.ripple.stopRipple();
            }
            this.ripple = ripple;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Same offset computation as the theme preview's listener. It would throw after
            // setRipple(null), which is why detach removes the listener from the animator first.
            ripple.startRipple(
                    (finger.getLeft() - ripple.getLeft()),
                    (finger.getTop() - ripple.getTop()));
        }
    }
}
