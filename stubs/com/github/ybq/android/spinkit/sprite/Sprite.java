// Stand-in for com.github.ybq.android.spinkit.sprite.Sprite (SpinKit drawable base), written from this project's calls.
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/** A spinning shape: each style draws its shape around (0, 0) within radius r; the base turns it. */
public abstract class Sprite extends Drawable implements Animatable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle;
    private ValueAnimator animator;

    protected abstract void drawShape(Canvas canvas, Paint paint, float r);

    /** Draws count dots of radius dot on a ring of radius ring, fading them when fade is set. */
    protected void drawDots(Canvas canvas, Paint paint, int count, float ring, float dot, boolean fade) {
        int alpha = paint.getAlpha();
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            if (fade) paint.setAlpha(alpha * (i + 1) / count);
            canvas.drawCircle((float) (ring * Math.sin(a)), (float) (-ring * Math.cos(a)), dot, paint);
        }
        paint.setAlpha(alpha);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(angle);
        drawShape(canvas, paint, Math.min(b.width(), b.height()) / 2f);
        canvas.restore();
    }

    @Override
    public void start() {
        if (animator != null) return;
        // Every style here just turns a full circle every 1200 ms at constant speed, unlike
        // SpinKit, where each sprite builds its own animation, such as scaling or fading.
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
