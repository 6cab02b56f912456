/*
 * Custom RelativeLayout that shows a keyboard theme preview with an install button, a blurred copy
 * of the screenshot as background, and an animated finger that repeatedly taps the install button.
 * Child views are looked up once after inflation. The first layout pass calls refreshPreview,
 * which offsets the preview, starts the finger animator, and starts the KeyboardPreview animation
 * if inflateThemePreview has already created it. The attached flag, set and cleared by the window
 * callbacks, guards the asynchronous blur and the wallpaper click, and detaching tears down the
 * animator listener and releases the preview.
 */
package com.bralerix.plugin.view;

import base.core.analytics.Analytics;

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
import app.graphics.core.bitmap.BlurHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {

    private ImageView blurBackground;
    private RelativeLayout previewLayout;
    private KeyboardPreview themePreview;

    private ImageView keyboardScreenshot;
    private TextView description;
    private RippleTextView installButton;
    private View installContainer;
    private RippleTextView setAsWallpaperButton;

    private ImageView fingerView;

    private ImageView iconView;
    private TextView ctaButton;

    /**
     * Created on the first startFingerAnimation call and kept after that; pausePreview and detach
     * only cancel it, and restartAnimation starts it again.
     */
    private ValueAnimator fingerAnimator;
    /**
     * At most one listener is added to fingerAnimator. It is dropped on detach and recreated by
     * the next bindRippleListener call.
     */
    private FingerAnimatorListener fingerListener;
    /**
     * Read both on the UI thread and from the blur worker thread, which is why applyBlur checks it
     * again inside the posted runnable.
     */
    private boolean attached;
    /**
     * Makes onLayout call refreshPreview once, on the first layout pass, rather than on every
     * relayout.
     */
    private boolean laidOut;
    /**
     * Passed to WallpaperActivity as the "source" extra; it is null if setSource was never called.
     */
    private String source;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is reused and only its ripple target swapped; it is added to the animator only
     * when it is created.
     */
    private void bindRippleListener(RippleTextView rippleView) {
        if (fingerListener != null) {
            fingerListener.setRippleView(rippleView);
        } else {
            fingerListener = new FingerAnimatorListener(rippleView, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    /**
     * Blurs off the main thread with radius 25 and posts the result back. Attachment is checked
     * both before posting and on the UI thread, because the view may detach in between. Blur
     * failures leave the background unchanged. The executor is shut down once its task ends.
     */
    private void applyBlur(final Bitmap image) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BlurHelper.blur(image, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        service.shutdown();
    }

    /**
     * Moves the target diagonally up-left by distance pixels on both axes, then jumps back and repeats
     * forever; each repeat drives the ripple in FingerAnimatorListener.
     */
    private ValueAnimator createFingerAnimator(View target, int distance, int duration) {
        PropertyValuesHolder fingerX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder fingerY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, fingerX, fingerY);
        animator.setDuration(duration);
        // RESTART snaps the finger back to its start at each cycle, and every snap fires
        // onAnimationRepeat in FingerAnimatorListener.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * The click is logged even when the view is hidden or detached, but the activity is started
     * only while attached and shown. Starting from the application context needs
     * FLAG_ACTIVITY_NEW_TASK, and failures to start are swallowed. Afterwards the finger animation
     * is rebound to the install button.
     */
    private void onSetWallpaperClicked(View view) {
        Analytics.logEvent(App.getInstance(), "set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
            startFingerAnimation();
        }
    }

    /**
     * Places the finger three quarters of the way across, for example at a left margin of 810 px
     * on a 1080 px wide view, and keeps its top margin. The distance scales with screen height at
     * 8 px per 1080 px: on a 1920 px tall screen, 8*1920/1080 = 14 in integer math, and
     * multiplying first keeps small screens from rounding to zero. The animator is created and
     * started only the first time; later calls only rebind the ripple listener and do not restart
     * a cancelled animator.
     */
    private void startFingerAnimation() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        params.setMargins((getWidth() * 3) / 4, params.topMargin, 0, 0);
        fingerView.setLayoutParams(params);
        fingerView.setVisibility(View.VISIBLE);
        if (fingerAnimator == null) {
            final int moveDistance = 8 * getResources().getDisplayMetrics().heightPixels / 1080;
            fingerAnimator = createFingerAnimator(fingerView, moveDistance, 1000);
            bindRippleListener(installButton);
            fingerAnimator.start();
        } else {
            bindRippleListener(installButton);
        }
    }

    /**
     * Pushes the preview down by half the space left below installContainer. With a 1000 px tall
     * view and a container bottom at 800, the margin is 100. When the content overflows, for
     * example with the bottom at 1200, delta is -100, so the scroll view scrolls by 200 to bring
     * the container's bottom into view and the margin becomes 0.
     */
    private void updatePreviewPosition() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        int delta = (getHeight() - installContainer.getBottom()) / 2;
        if (delta < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            delta = 0;
        }
        layoutParams.topMargin = delta;
        previewLayout.setLayoutParams(layoutParams);
    }

    /**
     * Stops both animations without releasing anything, so restartAnimation can start them again.
     */
    public void pausePreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
        }
    }

    public void resetPreview() {
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.prepare();
        }
    }

    /**
     * The ViewStub is inflated only once, because after inflating it is removed from the hierarchy
     * and a second inflate would throw.
     */
    public void inflateThemePreview() {
        if (themePreview == null) {
            ViewStub themeStub = findViewById(R.id.theme_preview);
            View previewView = themeStub.inflate();
            themePreview = new KeyboardPreview(previewView);
        }
    }

    /**
     * prepare runs before startAnimation. The position update needs laid-out sizes, which is why
     * onLayout triggers this method on its first pass.
     */
    public void refreshPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        updatePreviewPosition();
        startFingerAnimation();
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    /**
     * Does nothing before inflateThemePreview has created the preview, and the same holds for
     * stopThemePreview.
     */
    public void startThemePreview() {
        if (themePreview != null) {
            themePreview.resume();
        }
    }

    public void stopThemePreview() {
        if (themePreview != null) {
            themePreview.pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Removes the listener from the animator, detaches it from both views and stops every
     * animation and the preview so no callbacks touch views after detach. The preview is released,
     * so it must not be started again without a new inflate.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFingerView(null);
            fingerListener.setRippleView(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.release();
        }
    }

    /**
     * Child lookups happen here, so setters that use iconView or fingerView directly must not run
     * before inflation finishes. blockView gets a no-op click listener, which makes it clickable,
     * so it consumes taps before they reach views beneath it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        fingerView = findViewById(R.id.finger);
        findViewById(R.id.blockView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSetWallpaperClicked(view);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            refreshPreview();
            laidOut = true;
        }
    }

    /**
     * startFingerAnimation first makes sure the animator exists and a listener is bound; after a
     * detach, that creates and adds a new listener. Cancel followed by start then restarts the
     * cycle from the beginning even if it was already running.
     */
    public void restartAnimation() {
        startFingerAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    /**
     * Ignored when the layout has no ctaBtn, as is the String overload.
     */
    public void setCta(int id) {
        if (ctaButton != null) {
            ctaButton.setText(id);
        }
    }

    /**
     * Null or empty text is ignored and leaves the description's visibility unchanged.
     */
    public void setInstallDescription(CharSequence desc) {
        if (description != null && !TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once Glide delivers the bitmap, it is also blurred into the background, but only while
     * attached. Returning false lets Glide still set the image on keyboardScreenshot, and load
     * errors fall through to Glide's default handling.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
             .load(url)
             .asBitmap()
             .listener(new RequestListener<String, Bitmap>() {
                 @Override public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                     return false;
                 }

                 @Override public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean
                         isFromMemoryCache, boolean isFirstResource) {
                     if (attached) {
                         applyBlur(resource);
                     }
                     return false;
                 }
             }).into(keyboardScreenshot);
    }

    /**
     * Works like the URL variant but loads a drawable resource id.
     */
    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
             .load(resId)
             .asBitmap()
             .listener(new RequestListener<Integer, Bitmap>() {
                 @Override public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean
                         isFirstResource) {
                     return false;
                 }

                 @Override public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target,
                         boolean isFromMemoryCache, boolean isFirstResource) {
                     if (attached) {
                         applyBlur(resource);
                     }
                     return false;
                 }
             }).into(keyboardScreenshot);
    }

    public void setLogo(int id) {
        iconView.setImageResource(id);
    }

    /**
     * Null listeners are ignored, so an existing listener cannot be cleared through this method or
     * setOnPreviewInstallListener.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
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
     * Static, so it holds no reference to the enclosing view; its view references are cleared on
     * detach instead.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        ImageView fingerView;
        RippleTextView rippleView;

        public FingerAnimatorListener(RippleTextView rippleView, ImageView fingerView) {
            this.rippleView = rippleView;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops the ripple on the previous target before swapping, so only the current target
         * keeps rippling; passing null just stops the current one.
         */
        public void setRippleView(RippleTextView rippleView) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        /**
         * The ripple origin is the finger's layout offset from the ripple view. getLeft and getTop
         * exclude the animated translation, so the origin is where the finger rests at the start
         * of each cycle.
         */
        @Override
        public void onAnimationRepeat(Animator animation) {
            rippleView.startRipple(fingerView.getLeft() - rippleView.getLeft(),
                    fingerView.getTop() - rippleView.getTop());
        }
    }

    /**
     * Unlike the resource overload, this adds push_icon_padding around the remote logo on all four
     * sides.
     */
    public void setLogo(String logoUrl) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
             .load(logoUrl)
             .into(iconView);
    }

    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }
}
