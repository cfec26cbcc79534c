/*
 * Passes WebView load progress to WebActivity: progress below 100 marks it as loading, and 100
 * marks it as done. The default progress handling then runs.
 */
package com.dalrino.android.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebViewChromeClient extends WebChromeClient {

    private WebActivity webActivity;

    WebViewChromeClient(WebActivity activity) {
        this.webActivity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        this.webActivity.setLoading(progress < 100);
        super.onProgressChanged(view, progress);
    }

}
