// Stand-in for com.github.ybq.android.spinkit.style.RotatingPlane (SpinKit style: a square), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingPlane extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        canvas.drawRect(-r * 0.6f, -r * 0.6f, r * 0.6f, r * 0.6f, paint);
    }
}
