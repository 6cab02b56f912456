package com.bralerix.plugin.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The inflated keyboard preview: presses its keys one after another, over and over, so the theme
 * looks like it is being typed on.
 */
public class KeyboardPreview {

    /**
     * Milliseconds between presses; a cycle over n keys takes n × 300 ms, e.g. 30 keys take 9 s.
     */
    private static final int KEY_DELAY = 300;

    /** Its own handler, so pause cancels a press even after the views have left the window. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> keys = new ArrayList<>();
    /**
     * -1 means no key is pressed; the next run then presses index 0.
     */
    private int current = -1;
    private boolean running;

    private final Runnable pressNext = new Runnable() {
        @Override
        public void run() {
            if (current >= 0) {
                keys.get(current).setPressed(false);
            }
            // Wraps after the last key: with 3 keys the order is 0, 1, 2, 0.
            current = (current + 1) % keys.size();
            keys.get(current).setPressed(true);
            // Reschedules itself; only removeCallbacks in pause ends the chain.
            handler.postDelayed(this, KEY_DELAY);
        }
    };

    public KeyboardPreview(View root) {
        collectKeys(root);
    }

    private void collectKeys(View view) {
        // Any TextView is a key; depth-first child order is the press order.
        if (view instanceof TextView) {
            keys.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectKeys(group.getChildAt(i));
            }
        }
    }

    /**
     * Releases the pressed key, so the next start presses the first key again.
     */
    public void prepare() {
        if (current >= 0) {
            keys.get(current).setPressed(false);
        }
        current = -1;
    }

    public void startAnimation() {
        // An empty key list leaves running false, so pressNext never takes a modulo of zero.
        running = !keys.isEmpty();
        resume();
    }

    public void stopAnimation() {
        running = false;
        pause();
    }

    /**
     * Stops pressing keys but keeps the running state, so resume goes on from the current key.
     */
    public void pause() {
        handler.removeCallbacks(pressNext);
    }

    public void resume() {
        // Removing first means repeated resume calls never run two chains at once.
        pause();
        if (running) {
            handler.postDelayed(pressNext, KEY_DELAY);
        }
    }

    public void release() {
        // Stop before clearing, so no pending press indexes the emptied list; prepare before
        // clear, so the pressed key is released.
        stopAnimation();
        prepare();
        keys.clear();
    }
}
