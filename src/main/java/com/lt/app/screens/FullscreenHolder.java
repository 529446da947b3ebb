/*
 * Full-screen dialog fragment that shows, on a black background, a view handed in by show. hide
 * detaches the view and dismisses without firing the close callback. Any other dismissal, such as
 * the back key, passes the fragment to that callback.
 */
package com.lt.app.screens;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lt.plugin.ResultCallback2;

/**
 * 全屏显示网页视频
 */
public class FullscreenHolder extends DialogFragment {
    private View customView;
    private ResultCallback2<DialogFragment> closeCallback;
    /**
     * Set by hide so that onDismiss can tell a programmatic close from any other.
     */
    private boolean hiding = false;

    public void show(FragmentManager manager, View view, ResultCallback2<DialogFragment> onClosed) {
        customView = view;
        closeCallback = onClosed;
        show(manager, "fullscreen");
    }

    public void hide() {
        hiding = true;
        // Detaches the view so it has no parent left once the dialog goes away.
        if (customView != null && customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);
        if (customView != null) {
            // A view can have only one parent, so it is removed from any previous one before being
            // added.
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            root.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs only for dismissals that did not come through hide.
        if (!hiding && closeCallback != null) {
            closeCallback.onResult(this);
        }
    }
}
