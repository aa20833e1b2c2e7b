/*
 * Common base for the app's activities. onCreate prepares shared helpers (config, Gson, a loading
 * dialog), registers the activity in ActivityStack and then calls the initView hook. onDestroy
 * dismisses a showing dialog and removes the registration.
 */
package com.telvolio.webapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.manager.ActivityStack;
import com.telvolio.webapp.utils.LoadingDialog;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    public AppConfig config;
    public Context context;
    public Gson gson;
    public LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        config = AppConfig.getInstance(this);
        gson = new Gson();
        loadingDialog = new LoadingDialog(this, true);
        ActivityStack.getInstance().add(this);
        // Runs last, so subclasses can use config and the other fields inside initView.
        initView();
    }

    public void initView() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Dismissing here keeps the dialog window from outliving its activity.
            loadingDialog.dismiss();
        }
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }
}
