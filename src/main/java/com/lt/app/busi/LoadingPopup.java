package com.lt.app.busi;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.b.f;
import com.github.ybq.android.spinkit.c.k;
import com.github.ybq.android.spinkit.c.l;
import com.github.ybq.android.spinkit.c.m;
import com.github.ybq.android.spinkit.c.n;
import com.github.ybq.android.spinkit.c.o;
import com.sishenys.R;

public class LoadingPopup extends PopupWindow {
    private LoadingPopup(View contentView, int width, int height) {
        super(contentView, width, height);
    }
    public static LoadingPopup create(Context context,int style){
        f drawable=null;
        switch (style){
            case 2:
                drawable=new l();
                break;
            case 3:
                drawable=new com.github.ybq.android.spinkit.c.d();
                break;
            case 4:
                drawable=new o();
                break;
            case 5:
                drawable=new n();
                break;
            case 6:
                drawable=new com.github.ybq.android.spinkit.c.i();
                break;
            case 7:
                drawable=new com.github.ybq.android.spinkit.c.a_2();
                break;
            case 8:
                drawable=new m();
                break;
            case 9:
                drawable=new com.github.ybq.android.spinkit.c.b_2();
                break;
            case 10:
                drawable=new com.github.ybq.android.spinkit.c.c_2();
                break;
            case 11:
                drawable=new com.github.ybq.android.spinkit.c.e();
                break;
            case 12:
                drawable=new k();
                break;
        }
        ProgressBar progressBar= (ProgressBar) View.inflate(context, R.layout.ls,null);
        if(drawable!=null) {
            drawable.ʻ(context.getResources().getColor(R.color.colorAccent));
            progressBar.setIndeterminateDrawable(drawable);
        }
        LoadingPopup window=new LoadingPopup(progressBar,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(false);
        window.setOutsideTouchable(false);
        return window;
    }
    public void showAt(View parent){
        this.showAtLocation(parent, Gravity.CENTER,0,0);
    }
}
