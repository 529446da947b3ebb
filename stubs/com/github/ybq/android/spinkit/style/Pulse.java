// Stand-in for com.github.ybq.android.spinkit.style.Pulse (SpinKit style: one circle), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Pulse extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        canvas.drawCircle(0, 0, r * 0.8f, paint);
    }
}
