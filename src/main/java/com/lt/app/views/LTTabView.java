/*
 * Horizontal tab bar built from a JSON array. setContent creates one equally wide TextView per
 * object. Tapping a tab marks only that tab selected and passes its url to the TabListener.
 */
package com.lt.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具栏/标签栏, 内容为 JSON 数组 [{"title":"..","url":".."}]
 */
public class LTTabView extends LinearLayout {
    private TabListener tabListener;

    public LTTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLTTabViewListener(TabListener listener) {
        tabListener = listener;
    }

    public void setContent(String content) {
        // Old tabs are cleared even if the new content fails to parse, which leaves the bar empty.
        removeAllViews();
        try {
            JSONArray items = new JSONArray(content);
            for (int i = 0; i < items.length(); i++) {
                // Non-object entries are skipped, and a missing title or url becomes an empty
                // string.
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                final String url = item.optString("url");
                TextView tab = new TextView(getContext());
                tab.setText(item.optString("title"));
                tab.setGravity(Gravity.CENTER);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int j = 0; j < getChildCount(); j++) {
                            // Selection follows the tapped view, and every other child is
                            // deselected.
                            getChildAt(j).setSelected(getChildAt(j) == v);
                        }
                        if (tabListener != null) {
                            tabListener.onTabSelected(url);
                        }
                    }
                });
                // Zero width with weight 1 splits the bar equally, e.g. four tabs each take a
                // quarter.
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        } catch (Exception e) {
            // A parse error keeps the tabs added before it and stops there.
            e.printStackTrace();
        }
    }

    public interface TabListener {
        void onTabSelected(String url);
    }
}
