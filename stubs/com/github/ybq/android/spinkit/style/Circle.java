// Stand-in for com.github.ybq.android.spinkit.style.Circle (SpinKit style: a ring of twelve dots), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Circle extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        drawDots(canvas, paint, 12, r * 0.8f, r * 0.12f, false);
    }
}
