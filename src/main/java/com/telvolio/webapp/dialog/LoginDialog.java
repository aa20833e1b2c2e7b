/*
 * A plain progress dialog built in code: a spinner beside a fixed message, all set up in the
 * constructor.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvolio.webapp.activity.MainActivity;

/** Shown while a login waits for the platform's answer; MainActivity closes it on the result. */
public class LoginDialog extends Dialog {
    public LoginDialog(MainActivity activity) {
        super(activity);
        // Requested before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are raw pixels, not scaled by screen density.
        root.setPadding(48, 48, 48, 48);
        root.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText("正在登录…");
        text.setPadding(32, 0, 0, 0);
        root.addView(text);
        setContentView(root);
    }
}
