/*
 * Sets up the activity's WebView and loads its URL when run: it may clear the cache, enables
 * JavaScript without automatic window opening, and installs the chrome client.
 */
package com.dalrino.android.ui;

final class WebViewInitializer implements Runnable {

    private WebActivity activity;


    WebViewInitializer(WebActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        // The flag is static, so it is shared by every WebActivity; passing true also deletes the
        // cache's disk files.
        if (WebActivity.clearCache) {
            activity.webView.clearCache(true);
        }

        activity.webView.getSettings().setJavaScriptEnabled(true);

        activity.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
            false);

        // Instruct all window requests to be pre-empted through the
        // WebChromeClient callback
        activity.webView.setWebChromeClient(new WebViewChromeClient(activity));

        activity.webView.loadUrl(activity.url);
    }
}
