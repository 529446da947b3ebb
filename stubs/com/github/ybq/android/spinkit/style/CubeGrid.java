// Stand-in for com.github.ybq.android.spinkit.style.CubeGrid (SpinKit style: a 3x3 grid of cubes), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class CubeGrid extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        float s = r * 2 / 3;
        for (int i = 0; i < 9; i++) {
            float x = -r + (i % 3) * s, y = -r + (i / 3) * s;
            canvas.drawRect(x + 1, y + 1, x + s - 1, y + s - 1, paint);
        }
    }
}
