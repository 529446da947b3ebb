// Stand-in for com.github.ybq.android.spinkit.style.Wave (SpinKit style: five bars), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        for (int i = 0; i < 5; i++) {
            float x = -r + i * r * 0.4f;
            canvas.drawRect(x + r * 0.05f, -r * 0.6f, x + r * 0.35f, r * 0.6f, paint);
        }
    }
}
