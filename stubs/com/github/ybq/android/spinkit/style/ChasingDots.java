// Stand-in for com.github.ybq.android.spinkit.style.ChasingDots (SpinKit style: two chasing dots), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ChasingDots extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        canvas.drawCircle(0, -r * 0.6f, r * 0.35f, paint);
        canvas.drawCircle(0, r * 0.6f, r * 0.25f, paint);
    }
}
