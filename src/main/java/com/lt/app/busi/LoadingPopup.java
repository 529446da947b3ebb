/*
 * Builds a non-focusable popup holding a single indeterminate ProgressBar and shows it centred
 * over a view. The style number picks a SpinKit animation tinted with the accent colour. The
 * constructor is private, so create must be used to build the popup, and showAt then places the
 * window.
 */
package com.lt.app.busi;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ChasingDots;
import com.github.ybq.android.spinkit.style.Circle;
import com.github.ybq.android.spinkit.style.CubeGrid;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.FadingCircle;
import com.github.ybq.android.spinkit.style.Pulse;
import com.github.ybq.android.spinkit.style.RotatingCircle;
import com.github.ybq.android.spinkit.style.RotatingPlane;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.WanderingCubes;
import com.github.ybq.android.spinkit.style.Wave;
import com.sishenys.R;

public class LoadingPopup extends PopupWindow {
    private LoadingPopup(View contentView, int width, int height) {
        super(contentView, width, height);
    }
    public static LoadingPopup create(Context context,int style){
        Sprite drawable=null;
        // Styles 2 to 12 each pick one SpinKit sprite. Any other value, such as 0 or 1, leaves
        // drawable null, and the bar keeps the drawable from its layout.
        switch (style){
            case 2:
                drawable=new RotatingPlane();
                break;
            case 3:
                drawable=new DoubleBounce();
                break;
            case 4:
                drawable=new Wave();
                break;
            case 5:
                drawable=new WanderingCubes();
                break;
            case 6:
                drawable=new Pulse();
                break;
            case 7:
                drawable=new ChasingDots();
                break;
            case 8:
                drawable=new ThreeBounce();
                break;
            case 9:
                drawable=new Circle();
                break;
            case 10:
                drawable=new CubeGrid();
                break;
            case 11:
                drawable=new FadingCircle();
                break;
            case 12:
                drawable=new RotatingCircle();
                break;
        }
        // The root of R.layout.ls must be a ProgressBar, otherwise this cast fails.
        ProgressBar progressBar= (ProgressBar) View.inflate(context, R.layout.ls,null);
        if(drawable!=null) {
            drawable.setColor(context.getResources().getColor(R.color.colorAccent));
            progressBar.setIndeterminateDrawable(drawable);
        }
        LoadingPopup window=new LoadingPopup(progressBar,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup does not take input focus from the page beneath and is not set up to receive
        // touches outside its bounds.
        window.setFocusable(false);
        window.setOutsideTouchable(false);
        return window;
    }
    public void showAt(View parent){
        // Gravity.CENTER with zero offsets centres the popup in the parent's window.
        this.showAtLocation(parent, Gravity.CENTER,0,0);
    }
}
