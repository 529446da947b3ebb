// Stand-in for com.github.ybq.android.spinkit.style.WanderingCubes (SpinKit style: two cubes in opposite corners), written from this project's calls.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class WanderingCubes extends Sprite {
    @Override
    protected void drawShape(Canvas canvas, Paint paint, float r) {
        canvas.drawRect(-r, -r, -r * 0.4f, -r * 0.4f, paint);
        canvas.drawRect(r * 0.4f, r * 0.4f, r, r, paint);
    }
}
