/*
 * startRipple cancels any running ripple and records its center. It then animates the radius from
 * 0 out to the farthest corner over 600 ms, lowering the alpha from 0x66 to 0 and invalidating on
 * each frame. onDraw paints the circle before the text, so the text stays on top.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a ripple growing from a given point and fading out as it covers the view.
 */
public class RippleTextView extends TextView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float radius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // White with alpha 0x66; the update listener overwrites only the alpha.
        paint.setColor(0x66FFFFFF);
    }

    /**
     * Starts a new ripple at (x, y), in this view's coordinates; a running one is replaced.
     */
    public void startRipple(int x, int y) {
        stopRipple();
        rippleX = x;
        rippleY = y;
        // Distance to the farthest corner, so the circle ends up covering the whole view: in a
        // 100x40 view at (30, 10) it is hypot(70, 30), about 76.2.
        float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x),
                Math.max(y, getHeight() - y));
        rippleAnimator = ValueAnimator.ofFloat(0, maxRadius);
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                // At animated fraction 0.5 the alpha is 0x66 * 0.5 = 0x33 (51), and at the end it
                // is 0.
                paint.setAlpha((int) (0x66 * (1 - animation.getAnimatedFraction())));
                invalidate();
            }
        });
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // A radius of 0 makes onDraw skip the circle.
        radius = 0;
        invalidate();
    }

    public boolean isRippling() {
        // False once the ripple has been cancelled or has finished.
        return rippleAnimator != null && rippleAnimator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius > 0) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
        }
        super.onDraw(canvas);
    }
}
