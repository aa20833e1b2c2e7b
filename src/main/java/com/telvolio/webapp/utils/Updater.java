/*
 * Checks a server for a newer app build and installs it. check fetches update JSON on a background
 * thread and posts the result to the main thread. prompt then shows a dialog whose positive button
 * calls download, which saves the APK to a cache dir and opens it with FileOpenUtils. The context
 * and dialog are shared across these steps; release clears them, so callbacks still pending after
 * it do nothing.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvolio.webapp.config.AppConfig;

import java.io.File;
import java.util.List;

public class Updater {
    private Context context;
    private AlertDialog dialog;
    private String apkUrl;

    public Updater(Context context) {
        this.context = context;
    }

    /** Fetches the update JSON at the origin of url + updatePath and prompts when its versionCode is newer. */
    public void check(String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String path = AppConfig.getInstance(context).updatePath;
        // Only http and https page URLs qualify, and an empty updatePath turns the check off.
        if (TextUtils.isEmpty(path) || uri.getScheme() == null || !uri.getScheme().startsWith("http")) {
            return;
        }
        // The path and query of url are dropped: the update URL is the scheme, "://", the encoded
        // authority, then updatePath as given. updatePath therefore needs its own leading slash.
        final String updateUrl = uri.getScheme() + "://" + uri.getEncodedAuthority() + path;
        final int current = AppUtils.getVersionCode(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure here, from the fetch, the parse or a missing versionCode, is
                    // logged and the check ends quietly.
                    final JsonObject info = new Gson().fromJson(DownloadUtils.fetch(updateUrl), JsonObject.class);
                    // Only a strictly higher versionCode prompts; an equal one does not.
                    if (info.get("versionCode").getAsInt() > current) {
                        MainThreadHandler.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // prompt builds a dialog, so it runs on the main thread.
                                prompt(info);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogUtils.error("update check failed: " + e);
                }
            }
        }).start();
    }

    private void prompt(JsonObject info) {
        // release may have cleared the context before this post ran.
        if (context == null || !info.has("url")) {
            return;
        }
        // The URL is kept in a field so a later download call, such as one after the storage
        // grant, still has it.
        apkUrl = info.get("url").getAsString();
        dialog = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + (info.has("versionName") ? info.get("versionName").getAsString() : ""))
                .setMessage(info.has("desc") ? info.get("desc").getAsString() : "")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        download();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
    }

    /** Downloads the APK and opens the installer; asks for storage first (request 120). */
    public void download() {
        final Context ctx = context;
        if (ctx == null || TextUtils.isEmpty(apkUrl)) {
            return;
        }
        // Without storage permission only request 120 goes out; download has to be called again
        // after the grant.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ctx instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 120);
            }
            return;
        }
        // The external cache dir can be null, so the internal cache dir is the fallback.
        File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        AppUtils.showToast(ctx, "正在下载新版本");
        DownloadUtils.downloadFile(apkUrl, dir.getAbsolutePath(), "update.apk", new DownloadUtils.DownloadCallback() {
            @Override
            public void onFileDownloaded(final String path) {
                MainThreadHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // release may have cleared the context while the download ran.
                        if (context == null) {
                            return;
                        }
                        // An empty path signals a failed download.
                        if (TextUtils.isEmpty(path)) {
                            AppUtils.showToast(context, "下载失败");
                        } else {
                            FileOpenUtils.openFile(context, path);
                        }
                    }
                });
            }

            @Override
            public void onImagesDownloaded(List<String> filesPath) {
            }
        });
    }

    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        context = null;
    }
}
