/*
 * A two-button confirm dialog whose views are built in code: a message above a cancel button and a
 * confirm button sharing one row. onCreate builds the layout and then sizes the window through
 * updateLayout. Each button runs its listener, or dismisses the dialog when that listener is null.
 */
package com.telvolio.webapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog {
    private final String message, cancelText, sureText;
    private final View.OnClickListener cancelListener, sureListener;

    public CustomDialog(Context context, String message, String cancelText, String sureText,
                        View.OnClickListener cancelListener, View.OnClickListener sureListener) {
        super(context);
        this.message = message;
        this.cancelText = cancelText;
        this.sureText = sureText;
        this.cancelListener = cancelListener;
        this.sureListener = sureListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels: at a density of 2.0 this is 32 px, with half of it, 16 px, as bottom
        // padding.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        TextView text = new TextView(getContext());
        text.setText(message);
        text.setTextSize(16);
        text.setPadding(0, 0, 0, pad);
        root.addView(text);
        LinearLayout buttons = new LinearLayout(getContext());
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(button(cancelText, cancelListener), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(button(sureText, sureListener), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        updateLayout();
    }

    private Button button(String label, final View.OnClickListener listener) {
        Button b = new Button(getContext());
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A given listener replaces the default dismiss, so it must close the dialog
                // itself if the dialog should close.
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        return b;
    }

    /** Sizes the window to 80% of the current screen width (again after a rotation). */
    public void updateLayout() {
        Window window = getWindow();
        if (window != null) {
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            // On a 1080 px wide screen the window becomes 864 px wide.
            window.setLayout((int) (width * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
