package com.telvolio.webapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebActivity extends BaseActivity {
    private WebView webView;
    private TextView titleView;
    private TextView backView;

    @Override
    public void initView() {
        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString("url");
        final String titleText = extras == null ? null : extras.getString("titleText");
        int h = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(config.navColor != 0 ? config.navColor : Color.DKGRAY);
        backView = new TextView(this);
        backView.setText("<");
        backView.setTextSize(22);
        backView.setGravity(Gravity.CENTER);
        backView.setOnClickListener(this);
        titleView = new TextView(this);
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setText(titleText);
        int color = config.titleColor != 0 ? config.titleColor : Color.WHITE;
        backView.setTextColor(color);
        titleView.setTextColor(color);
        bar.addView(backView, new LinearLayout.LayoutParams(h, h));
        bar.addView(titleView, new LinearLayout.LayoutParams(0, h, 1));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (TextUtils.isEmpty(titleText)) {
                    titleView.setText(title);
                }
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(-1, h));
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
