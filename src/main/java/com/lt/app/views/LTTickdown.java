/*
 * Counts down on a text view. start shows the view's text followed by the seconds left, and a
 * runnable posted every second lowers the count. At zero the original text returns and the finish
 * listener runs.
 */
package com.lt.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倒计时按钮: 显示 "文字 秒数", 结束时回调
 */
public class LTTickdown extends TextView {
    private CharSequence label = null;
    private int remaining = 0;
    private OnFinishListener finishListener;

    /**
     * With setTime(2500), start shows 3, then the ticks show 2 and 1; the third tick takes
     * remaining to -500 and finishes.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining -= 1000;
            if (remaining > 0) {
                showRemaining();
                postDelayed(this, 1000);
            } else {
                setText(label);
                label = null;
                if (finishListener != null) finishListener.onFinish();
            }
        }
    };

    public LTTickdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * remaining is not reset when a countdown ends, so set it again before each start.
     */
    public void setTime(int millis) {
        remaining = millis;
    }

    public void setOnFinishAction(OnFinishListener listener) {
        finishListener = listener;
    }

    public void start() {
        // Keeps the original text when start is called mid-count, rather than capturing text like
        // "label 3".
        if (label == null) label = getText();
        // Dropping a pending tick keeps repeated start calls from counting down twice as fast.
        removeCallbacks(tick);
        showRemaining();
        postDelayed(tick, 1000);
    }

    private void showRemaining() {
        // Rounds up: 1000 ms shows 1 and 1001 ms shows 2.
        setText(label + " " + (remaining + 999) / 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view stops ticking without restoring its text or calling the listener.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
