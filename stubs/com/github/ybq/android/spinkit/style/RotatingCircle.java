// Stand-in for com.github.ybq.android.spinkit.style.RotatingCircle (SpinKit style: a turning half disc), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingCircle extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        canvas.drawArc(-r * 0.8f, -r * 0.8f, r * 0.8f, r * 0.8f, 0, 180, true, paint);
    }
}
