/*
 * Shows a list dialog of page actions for a web view. Three fixed entries come first, then one
 * entry per configured ActionConfig, and the tapped index is mapped back to its action. init must
 * supply the list and the web view before the fragment is shown.
 */
package com.lt.app.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lt.app.App;
import com.lt.app.DialogHelper;
import com.lt.app.config.ActionConfig;
import com.sishenys.R;
import com.webview.LTWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面菜单: 刷新, 复制链接, 在浏览器打开, 以及配置的菜单项
 */
public class ActionDialog extends DialogFragment {
    private List<ActionConfig> actions;
    private LTWebView webView;

    /**
     * Returns this so the call can be chained between construction and show.
     */
    public ActionDialog init(List<ActionConfig> actions, LTWebView webView) {
        this.actions = actions;
        this.webView = webView;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only a dismiss is requested; the dialog is still built and returned below.
        if (webView == null) {
            // 系统重建的对话框没有经过 init, 无网页可操作
            dismissAllowingStateLoss();
        }
        final List<String> items = new ArrayList<>();
        items.add(App.getResString(R.string.action_refresh));
        items.add(App.getResString(R.string.long_click_url_copy));
        items.add(App.getResString(R.string.long_click_url_browser));
        // Titles follow the list order, so the item at index i + 3 belongs to actions.get(i).
        if (actions != null) {
            for (ActionConfig action : actions) {
                items.add(action.title);
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAction(which);
                    }
                })
                .create();
    }

    private void onAction(int which) {
        Context context = webView.getContext();
        String url = webView.getUrl();
        // Indices 0 to 2 are the fixed entries, in the same order they were added above.
        if (which == 0) {
            webView.reload();
        } else if (which == 1) {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText(null, url));
            DialogHelper.showToast(context, R.string.long_click_copy_succ);
        } else if (which == 2) {
            DialogHelper.openUrl(context, url, true);
        } else {
            // For example, with two actions, index 4 opens actions.get(1).url and passes the
            // current page URL along.
            DialogHelper.openUrl(context, actions.get(which - 3).url, url, false);
        }
    }
}
