package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.modes.LoginItem;
import com.telvolio.webapp.utils.PlatformUtils;

/** Lets the user pick a login platform; the result comes back to MainActivity as a LoginListener. */
public class LoginDialog extends Dialog {
    private static final String[] PLATFORMS = {"WEIXIN", "QQ", "SINA"};
    private final MainActivity activity;

    public LoginDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        for (final String platform : PLATFORMS) {
            Button button = new Button(getContext());
            button.setText(platform);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login(platform);
                }
            });
            root.addView(button, new LinearLayout.LayoutParams(-1, -2));
        }
        setContentView(root);
    }

    private void login(String platform) {
        ViewGroup browser = activity.getWebFragment().getBrowser();
        LoginItem item = new LoginItem();
        item.platform = platform;
        // After a login the current page is reloaded with the platform, openid and user data.
        item.forwardurl = browser instanceof WebView ? ((WebView) browser).getUrl()
                : browser instanceof com.tencent.smtt.sdk.WebView ? ((com.tencent.smtt.sdk.WebView) browser).getUrl() : null;
        PlatformUtils.login(activity, browser, item);
    }
}
