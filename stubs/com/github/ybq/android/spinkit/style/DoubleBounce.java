// Stand-in for com.github.ybq.android.spinkit.style.DoubleBounce (SpinKit style: two nested circles), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        int alpha = paint.getAlpha();
        paint.setAlpha(alpha / 2);
        canvas.drawCircle(0, 0, r, paint);
        paint.setAlpha(alpha);
        canvas.drawCircle(0, 0, r * 0.5f, paint);
    }
}
