/*
 * Shows a url from the intent extras in an X5Browser with back, forward, refresh and close
 * controls, optionally under a configured navigation bar. The browser's callbacks come back to
 * this activity. A page start shows the loading dialog, or a lazily inflated error view when
 * offline. A finished page hides both, syncs the prev and next buttons with history, and supplies
 * the title when none was passed. A load error shows the error view.
 */
package com.telvolio.webapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolio.webapp.browser.listeners.X5BrowserClientListener;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.ResourceUtils;

public class ThirdpartyActivity extends BaseActivity implements X5BrowserClientListener, X5ChromeClientListener {


    private X5Browser browser;
    private View errorView;
    private ViewStub errorStub;
    private RelativeLayout navLayout;
    private TextView titleView;
    private String url;
    private String titleText;
    private ImageView backButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView refreshButton;
    private ImageView closeButton;

    @Override
    public void initView() {
        super.initView();
        // The layout must be set before the view lookups below.
        setContentView(R.layout.thirdparty_activity_web);
        prevButton = (ImageView) findViewById(R.id.img_pre);
            nextButton = (ImageView) findViewById(R.id.img_next);
        refreshButton = (ImageView) findViewById(R.id.img_refresh);
        closeButton = (ImageView) findViewById(R.id.img_close);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        browser = (X5Browser) findViewById(R.id.browser);
        browser.setVideoFullView((FrameLayout) findViewById(R.id.frameLayout));
        navLayout = (RelativeLayout) findViewById(R.id.navLayout);
        errorStub = (ViewStub) findViewById(R.id.vsErrorLayout);
        //获取intent中携带的数据
        Bundle extras = getIntent().getExtras();
        // Without extras, url stays null and is still passed to loadBaseUrl.
        if (extras != null) {
            url = extras.getString("url");
        }
        // With the nav disabled, titleView and backButton stay null; pageReadyListener checks
        // titleView for this reason.
        if (!config.navEnabled) {
            navLayout.setVisibility(View.GONE);
        } else {
            titleView = (TextView) findViewById(R.id.navTitle);
            navLayout.setBackgroundColor(config.navColor);
            if (extras != null) {
                titleText = extras.getString("titleText");
                // A non-empty titleText extra keeps its fixed title; otherwise pageReadyListener
                // fills in each page's title.
                if (!TextUtils.isEmpty(titleText)) {
                    titleView.setText(titleText);
                }
            }

                backButton = (ImageView) findViewById(R.id.ivBack);
                backButton.setImageResource(ResourceUtils.getDrawableId(this, config.backIcon));
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(this);
        }

        browser.loadBaseUrl(url);
        browser.setBrowserListener(this);
        browser.setBrowserChromeClientListener(this);
    }

    /**
     * The stub is inflated only on first use; later calls reuse the same view and just show it.
     */
    private void showError() {
        if (errorView == null) {
            errorView = errorStub.inflate();
        }
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.img_pre:
                // Back and forward act only when the browser has history in that direction, and
                // each also makes the browser visible.
                if (browser.canGoBack()) {
                    browser.goBack();
                    browser.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.img_next:
                if (browser.canGoForward()) {
                    browser.setVisibility(View.VISIBLE);
                    browser.goForward();
                }
                break;
            case R.id.img_refresh:
                // Refresh always reloads and makes the browser visible, with no history check.
                browser.setVisibility(View.VISIBLE);
                browser.reload();
                break;
            case R.id.img_close:
                finish();
                break;

        }
    }

    @Override
    public void onPause() {
        // The browser is paused before super.onPause and resumed after super.onResume, so the two
        // calls mirror each other.
        if (browser != null) {
            browser.onPause();
        }
        super.onPause();
        // The inherited loading dialog is dismissed on pause, resume and destroy, so it does not
        // stay up across lifecycle changes.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (browser != null) {
            browser.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void pageErrorListener(X5Browser view, String url, int errorCode) {
        // Any load error hides the dialog and shows the error view, whatever the error code.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        showError();
    }

    @Override
    public void pageReadyListener(X5Browser view, String url) {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The error view is hidden only when the browser view is on screen.
        if (view.isShown()) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
        }
        // The buttons track history after each finished load; on the first page, prev is disabled.
        if (browser.canGoBack()) {
            prevButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
        }
        if (browser.canGoForward()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
        // An empty titleText lets each page's own title replace the nav title. titleView is null
        // when the nav is disabled.
        if (TextUtils.isEmpty(titleText)) {
            String title = view.getTitle();
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public void pageStartedListener(X5Browser view, String url, Bitmap favicon) {
        // Network type 0 is treated as offline, so a toast and the error view appear instead of
        // the loading dialog.
        if (NetworkUtils.getNetworkType(this) == 0) {
            AppUtils.showToast(this, "暂无网络");
            showError();
        } else {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }
    }

    @Override
    public void pageBeforeStartListener(X5Browser view, String url) {
    }

    @Override
    public void pageProgressListener(X5Browser view, int progress) {

    }

    @Override
    public void receivedTitleListener(X5Browser view, String title) {

    }
}
