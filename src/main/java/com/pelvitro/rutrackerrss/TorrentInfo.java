/*
 * Fills the activity with a WebView built in code rather than from a layout, and loads the passed
 * page once, in onCreate.
 */
package com.pelvitro.rutrackerrss;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Страница раздачи: адрес приходит в extra "urlHTML"
public class TorrentInfo extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("urlHTML"));
    }
}
