/*
 * Stand-in for the double-click helper library (com.pedromassango.doubleclick, served only by JitPack): a click
 * listener that tells a single click from two clicks within the interval.
 */
package com.pedromassango.doubleclick;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DoubleClick implements View.OnClickListener {
    private static final long INTERVAL_MS = 200;

    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int clicks;

    public DoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        clicks++;
        if (clicks == 1) {
            handler.postDelayed(() -> {
                if (clicks == 1) listener.onSingleClick(view);
                clicks = 0;
            }, INTERVAL_MS);
        } else if (clicks == 2) {
            clicks = 0;
            handler.removeCallbacksAndMessages(null);
            listener.onDoubleClick(view);
        }
    }
}
