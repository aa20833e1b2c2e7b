/*
 * Handles an incoming link whose data starts with the app's package name. A "<package>://url="
 * link opens WebActivity with the rest of the string as its url, and any other such link opens the
 * splash screen. The activity finishes in every branch.
 */
package com.telvolio.webapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telvolio.webapp.ke.R;

public class HtmlOpenApp extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_open_app);
        Intent jumpIntent = getIntent();
        String data = jumpIntent.getDataString();
        String scheme = getPackageName();
        // A missing data string, or one with another prefix, opens nothing and just closes.
        if (data != null && data.startsWith(scheme)) {
            if (data.startsWith(scheme + "://url=")) {
                String url = data.substring((scheme + "://url=").length());
                Intent intent = new Intent(this, WebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                startActivity(intent);
            }else {
                startActivity(new Intent(this, SplashActivity.class));
            }
            finish();
        } else {
            finish();
        }
    }
}
