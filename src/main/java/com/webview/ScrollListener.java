/*
 * Declares a callback that receives a vertical scroll offset.
 */
package com.webview;

public interface ScrollListener {
    void onScroll(int scrollY);
}
