/*
 * Builds the about screen in the base activity's initView step. It inflates the layout, styles the
 * navigation bar and title from the shared config, wires the back icon to close the screen, and
 * shows the app version followed by an internal suffix read from resources.
 */
package com.telvolio.webapp.activity;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.ResourceUtils;

public class AboutActivity extends BaseActivity {

    private TextView titleView;
    private RelativeLayout navLayout;
    private String titleText = "关于";
    private ImageView backButton;

    @Override
    public void initView() {
        super.initView();

        setContentView(R.layout.activity_about);

        titleView = (TextView) findViewById(R.id.navTitle);
        navLayout = (RelativeLayout) findViewById(R.id.navLayout);

        // The status bar is tinted only on API 19 and later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            com.flyco.systembar.SystemBarHelper.tintStatusBar(AboutActivity.this, config.navColor);
        }

        // config.titleSize is a string, so a non-numeric value throws NumberFormatException here.
        // For example, "18" gives 18sp.
        float titleSize = Float.parseFloat(config.titleSize);
        titleView.setTextSize(titleSize);
        titleView.setTextColor(config.titleColor);

        // The bar colour is navColor when the nav is enabled, otherwise navColorDefault.
        if (config.navEnabled) {
            navLayout.setBackgroundColor(config.navColor);
        } else {
            navLayout.setBackgroundColor(config.navColorDefault);
        }
        //设置标题文字
        titleView.setText(titleText);

            // The back icon is resolved by name at runtime rather than by a compile-time id.
            int backIconId = ResourceUtils.getDrawableId(this, config.backIcon);
            backButton = (ImageView) findViewById(R.id.ivBack);
            backButton.setImageResource(backIconId);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);

        TextView tvCode = (TextView) findViewById(R.id.tv_code);
        String versionName = AppUtils.getVersionName(context);
        String internalVersion = getResources().getString(R.string.inside_version_code);
        // No separator goes between the two parts, so version "1.2" with suffix "b3" shows "
        // V1.2b3".
        tvCode.setText(" V" + versionName+internalVersion);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled; clicks from other views do nothing.
        int id = v.getId();
        if (id == R.id.ivBack) {
            finish();
        }
    }

}
