/*
 * Shows a single web page under a navigation bar styled from AppConfig. The page URL and an
 * optional fixed title come from the "url" and "titleText" extras. The back arrow and the system
 * back key both walk back through the page history before closing the activity.
 */
package com.telvolio.webapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.ResourceUtils;

public class WebActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;

    @Override
    public void initView() {
        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString("url");
        final String titleText = extras == null ? null : extras.getString("titleText");
        setContentView(R.layout.activity_web);
        findViewById(R.id.navLayout).setBackgroundColor(config.navColor);
        ImageView backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setImageResource(ResourceUtils.getDrawableId(this, config.backIcon));
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.navTitle);
        titleView.setTextSize(18);
        titleView.setTextColor(config.titleColor);
        titleView.setText(titleText);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title replaces the bar text only when no titleText extra was
                // given.
                if (TextUtils.isEmpty(titleText)) {
                    titleView.setText(title);
                }
            }
        });
        // A null or empty url leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page within the WebView's history first, and only finishes the
        // activity once no earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still exists.
        webView.destroy();
        super.onDestroy();
    }
}
