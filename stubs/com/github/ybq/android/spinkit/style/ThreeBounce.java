// Stand-in for com.github.ybq.android.spinkit.style.ThreeBounce (SpinKit style: three dots in a row), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        for (int i = -1; i <= 1; i++) {
            canvas.drawCircle(i * r * 0.65f, 0, r * 0.25f, paint);
        }
    }
}
