/*
 * Bridges page JavaScript to native code: postMessage is exposed to the WebView through
 * @JavascriptInterface and forwards each message to Rust.ipc together with the view's id and the
 * client's current URL.
 */
package com.quabelor.kdpdf;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webView, "webView");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(webViewClient, "webViewClient");
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // Null messages are dropped.
        if (message != null) {
            Rust.ipc(this.webView.getId(), this.webViewClient.currentUrl, message);
        }
    }
}
