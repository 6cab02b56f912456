/*
 * Shows a keyboard theme preview with an install button, a set-as-wallpaper button and an animated
 * finger that taps one of them. onFinishInflate resolves the child views that every other method
 * uses. The first onLayout calls showPreview, which prepares the keyboard preview if it was
 * inflated, centers previewLayout above the install container, places the finger and starts the
 * animations. The finger animator repeats forever, and on each repeat RippleAnimatorListener
 * starts a ripple on the current target button. Screenshot loads through Glide blur the bitmap on
 * a worker thread and apply it only while attached, and onDetachedFromWindow cancels the animators
 * and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import base.core.analytics.Analytics;
import app.graphics.core.bitmap.BlurHelper;
import storage.local.prefs.util.Prefs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.anime.cat.boy.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {

    private ImageView keyboardScreenshot;
    private TextView descriptionView;
    private ImageView iconView;
    private RippleTextView installButton;
    private View installContainer;
    private RippleTextView setAsWallpaperButton;
    private TextView ctaButton;
    private ImageView blurBackground;
    /**
     * Pointer image driven by fingerAnimator; updateFingerPosition rewrites its layout rules and
     * margins so it sits over the current target button.
     */
    private ImageView fingerView;

    /**
     * A single listener is reused across target changes; attachRipple creates it lazily and
     * onDetachedFromWindow discards it.
     */
    private RippleAnimatorListener rippleListener;
    /**
     * Null until the first updateFingerPosition creates and starts it, and reused after that, so
     * every other use checks it for null first.
     */
    private ValueAnimator fingerAnimator;

    private RelativeLayout previewLayout;

    /**
     * Passed as the "source" extra to WallpaperActivity and compared with "splash" when choosing
     * the finger target.
     */
    private String source;

    /**
     * Ensures onLayout runs showPreview only on the first layout pass.
     */
    private boolean laidOut;
    /**
     * Read on the blur worker thread as well as the UI thread, so that blur results arriving after
     * detach are dropped.
     */
    private boolean attached;

    /**
     * Null until ensureKeyboardInflated inflates the stub, and every use checks for that.
     */
    private KeyboardPreview keyboardPreview;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is added to the animator only when it is created; later calls just swap its
     * ripple target. Requires fingerAnimator to be non-null.
     */
    private void attachRipple(RippleTextView view) {
        if (rippleListener != null) {
            rippleListener.setRipple(view);
        } else {
            // The ripple origin is taken from the finger's position.
            rippleListener = new RippleAnimatorListener(view, fingerView);
            fingerAnimator.addListener(rippleListener);
        }
    }

    private void blurToBackground(final Bitmap bitmap) {

        // A new single-thread executor is created on every call and shut down once its task ends.
        final ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, including one from the blur itself, is swallowed, so the
                    // background simply keeps its current image.
                    final Bitmap blur = BlurHelper.blur(bitmap, 25);
                    // Checked once on the worker thread to avoid posting at all, and again on the
                    // UI thread because detach can happen between the post and its run.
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
     * Returns an animator that has not been started. With distance 8 and duration 1000, the finger
     * slides 8px up and left over one second, then jumps back and repeats.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {

        // Both axes use the same distance, so the finger moves diagonally up and to the left by
        // distance pixels in each cycle.
        PropertyValuesHolder fingerX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);

        PropertyValuesHolder fingerY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0,
                -distance);

        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, fingerX, fingerY);
        animator.setDuration(duration);
        // RESTART makes each cycle snap back to the start and fire onAnimationRepeat, which the
        // ripple listener uses as the moment of the tap.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        return animator;
    }

    /**
     * Inflates the theme_preview stub once; later calls do nothing. If this runs after the first
     * layout, showPreview has already skipped the keyboard, and only restartAnimation starts its
     * animation.
     */
    public void ensureKeyboardInflated() {
        if (keyboardPreview == null) {
            ViewStub viewStub = findViewById(R.id.theme_preview);
            View root = viewStub.inflate();
            keyboardPreview = new KeyboardPreview(root);
        }
    }

    /**
     * The click is logged even when the view is detached or hidden, and the method then returns
     * early. Otherwise it launches WallpaperActivity from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK, and ignores any launch failure.
     */
    private void onWallpaperButtonClick(View view) {
        Analytics.logEvent(App.getInstance(), "set_wallpaper_button", "set_click");
        if (!attached || !isShown()) {
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignored) {

        }

        // Runs target selection again so the finger follows the current prefs and description
        // visibility.
        updateFingerPosition();
    }

    public void pauseKeyboard() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    public void resumeKeyboard() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    /**
     * Picks the finger's target in this order. A visible description means the install button,
     * with the finger below the description. Source "splash" means the install button, below the
     * icon. apply_kb and apply_wallpaper both set means the install button, below the icon, and
     * apply_wallpaper is reset to false, so a later call with apply_kb still set points at the
     * wallpaper button. apply_kb alone means the wallpaper button, below install_container.
     * Anything else means the install button, below the icon.
     */
    private void updateFingerPosition() {
        RippleTextView targetButton = installButton;
        ViewGroup.MarginLayoutParams targetLp = ((ViewGroup.MarginLayoutParams) targetButton
                .getLayoutParams());

        RelativeLayout.LayoutParams fingerLp = ((RelativeLayout.LayoutParams) fingerView
                .getLayoutParams());
        // addRule stores the anchor for the BELOW verb, so each branch replaces whatever anchor an
        // earlier call set.
        if (descriptionView.getVisibility() == VISIBLE) {
            fingerLp.addRule(RelativeLayout.BELOW, R.id.description);
        } else {
            if ("splash".equals(source)) {
                targetButton = installButton;
                fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                targetLp = ((ViewGroup.MarginLayoutParams) installButton.getLayoutParams());
            } else {
                final boolean keyboardApplied = Prefs.getBoolean(App.getInstance(), "apply_kb");
                if (keyboardApplied) {
                    final boolean wallpaperApplied = Prefs.getBoolean(App.getInstance(),
                            "apply_wallpaper");
                    if (wallpaperApplied) {
                        targetButton = installButton;
                        fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                        targetLp = ((ViewGroup.MarginLayoutParams) installButton.getLayoutParams());
                        Prefs.putBoolean(App.getInstance(), "apply_wallpaper",
                                false);
                    } else {
                        targetButton = setAsWallpaperButton;
                        targetLp = ((ViewGroup.MarginLayoutParams) targetButton.getLayoutParams());
                        fingerLp.addRule(RelativeLayout.BELOW, R.id.install_container);
                    }
                } else {
                    targetButton = installButton;
                    fingerLp.addRule(RelativeLayout.BELOW, R.id.ic_icon);
                    targetLp = ((ViewGroup.MarginLayoutParams) installButton.getLayoutParams());
                }
            }
        }

        // Example: a view 1080px wide gives a left margin of 810px. The multiplication is done
        // before the division to keep integer precision.
        int fingerMarginLeft = getWidth() * 3 / 4;
        fingerLp.setMargins(
                fingerMarginLeft,
                targetLp.topMargin + targetLp.height / 2,
                0,
                0);
        fingerView.setLayoutParams(fingerLp);
        fingerView.setVisibility(VISIBLE);

        // The first call creates and starts the animator; later calls only retarget the ripple, so
        // the running cycle continues.
        if (fingerAnimator == null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Scales with display height against a 1080px reference: a 1920px-tall display gives
            // 8*1920/1080 = 14px, and any height under 135px gives 0.
            int moveDistance = 8 * dm.heightPixels / 1080;
            fingerAnimator = createFingerAnimator(fingerView, moveDistance, 1000);
            attachRipple(targetButton);
            fingerAnimator.start();
        } else {
            attachRipple(targetButton);
        }
    }

    /**
     * Shows the keyboard and finger animations only once laid out.
     */
    public void showPreview() {

        // prepare runs before the margin and finger updates and startAnimation after them; both
        // steps are skipped when no keyboard preview was inflated.
        if (keyboardPreview != null) {
            keyboardPreview.prepare();
        }

        // Valid only after layout, because it reads getHeight and installContainer.getBottom.
        adjustPreviewMargin();

        updateFingerPosition();

        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    /**
     * The top margin is half the space left below installContainer's bottom. Example: height 1800
     * and bottom 1400 give a margin of 200. With bottom 2000 the result is -100, so the margin
     * becomes 0 and the ScrollView scrolls by 200 to bring the install container to the bottom
     * edge.
     */
    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams)
                previewLayout.getLayoutParams());

        int topMargin = (getHeight() - installContainer.getBottom()) / 2;

        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            topMargin = 0;
        }

        marginLayoutParams.topMargin = topMargin;

        previewLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * If the animator did not exist, updateFingerPosition creates and starts it. Cancel followed
     * by start then always restarts the cycle from its first frame.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }

        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    /**
     * Only cancels, releasing nothing, so restartAnimation can resume both animations later.
     */
    public void stopAnimations() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Removes the listener from the animator and drops its view references, which also stops the
     * current ripple; a later attachRipple registers a new one. The animator is cancelled.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        if (rippleListener != null) {
            // rippleListener is only created after fingerAnimator, so fingerAnimator is non-null
            // here.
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

        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout must contain every id looked up here, because the other methods use these
        // fields without null checks.
        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);
        View blockView = findViewById(R.id.blockView);

        // Setting any click listener makes blockView clickable, so it consumes taps instead of
        // letting them reach the views beneath it.
        blockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onWallpaperButtonClick(view);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag is set after showPreview. The layout-param changes inside showPreview request
        // another pass, and that pass then skips this block.
        if (!laidOut) {
            showPreview();
            laidOut = true;
        }
    }

    public void setCta(int res) {
        if (ctaButton != null) {
            ctaButton.setText(res);
        }
    }

    public void setInstallDescription(CharSequence description) {
        // Null or empty text leaves the view's visibility unchanged. Once shown, the description
        // is never hidden here, and updateFingerPosition keeps targeting the install button below
        // it.
        if (descriptionView == null || TextUtils.isEmpty(description)) {
            return;
        }

        descriptionView.setText(description);
        descriptionView.setVisibility(VISIBLE);
    }

    /**
     * Loads the image into keyboardScreenshot, then blurs the same bitmap into the background when
     * attached. Both callbacks return false, so Glide still performs its default handling of
     * success or failure.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurToBackground(resource);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * for builtin resource.
     */
    public void setKeyboardScreenshotRes(int res) {
        // Same flow as the URL variant, with a resource id as the Glide model.
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurToBackground(resource);
                        }

                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target,
                                               boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setLogo(int res) {
        iconView.setImageResource(res);
    }

    /**
     * A null listener is ignored, so this method cannot clear an existing listener.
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

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Adds push_icon_padding on all sides before loading the remote icon; setLogo(int) does not
     * reset this padding.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
                .load(url)
                .into(iconView);
    }

    public void setCta(String ctaText) {
        if (ctaButton != null) {
            ctaButton.setText(ctaText);
        }
    }

    /**
     * Starts the ripple on each finger-animation repeat, at the finger's position relative to the
     * button. Swapping the button stops the previous button's ripple.
     */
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
            // getLeft and getTop are relative to each view's parent and exclude the finger's
            // translation, so the ripple starts at the finger's laid-out corner. Calling this
            // after setRipple(null) or setFinger(null) would throw, which is why detach removes
            // the listener first.
            ripple.startRipple(
                    (finger.getLeft() - ripple.getLeft()),
                    (finger.getTop() - ripple.getTop()));
        }
    }
}
