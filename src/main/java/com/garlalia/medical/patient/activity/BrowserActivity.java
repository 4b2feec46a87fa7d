/*
 * Shows a web page in a WebView, taking the title and URL from the launching intent's "title" and
 * "url" extras, and keeps every followed link inside the same view.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlalia.medical.patient.R;
import com.lidroid.xutils.view.annotation.ViewInject;

public class BrowserActivity extends BaseActivity {

    @ViewInject(R.id.browser_browser)
    private WebView browser;

    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing the link to another app.
            view.loadUrl(url);
            return true;
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    public void initControl() {
        setTitle(getIntent().getStringExtra("title"));

        browser.setWebViewClient(webClient);
        browser.loadUrl(getIntent().getStringExtra("url"));
    }
    /**
     * Its public signature with a View parameter is the form a layout onClick attribute requires.
     * It only closes the page.
     */
    public void browser_go_myself(View view){
        finish();
    }
}
