/*
 * Lets whoever handles a page's JS dialog close it by cancelling or confirming.
 */
package com.webview;

public interface JsDialogResult {
    void cancel();

    void confirm();
}
