/*
 * Loads each link the WebView asks about into the same view and returns true, so no other app
 * opens it.
 */
package com.elsario;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        view.loadUrl(url);
        return true;

    }


}
