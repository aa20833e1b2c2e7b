/*
 * Connects the web page's native calls to Android features: sharing, payment, social login, QR
 * scanning, cache clearing and push tags. Most results go back to the page through callJs, which
 * runs a named JavaScript callback in MainActivity's web fragment; the payment result goes out as
 * a local broadcast instead. Login and scanning span more than one call, so their pending state
 * lives in static fields. login stores the listener and item that answerLogin later consumes, and
 * scanQrCode stores the callback that openScanner sends with the scanner intent.
 */
package com.telvolio.webapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.JavaScriptUtils;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.component.LoginListener;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.modes.LoginItem;
import com.telvolio.webapp.modes.PayModel;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.ShareItem;
import com.telvolio.webapp.modes.TagPushModel;
import com.telvolio.webapp.stubs.SocialPlatform;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PlatformUtils {
    public static String shareCallback;
    /**
     * Callback name for the pending scan; it outlives the camera permission request so openScanner
     * can still pass it on.
     */
    private static String scanCallback;
    /**
     * The pending login, set by login and cleared by the first matching answerLogin.
     */
    private static LoginListener loginListener;
    private static LoginItem loginItem;

    /** Posts callback(data) to the page of MainActivity's current web fragment. */
    public static void callJs(Context ctx, String callback, String data) {
        // Calls are dropped without a callback name, outside MainActivity, or before the web
        // fragment exists.
        if (TextUtils.isEmpty(callback) || !(ctx instanceof MainActivity)) {
            return;
        }
        MainActivity main = (MainActivity) ctx;
        if (main.getWebFragment() == null) {
            return;
        }
        JavaScriptUtils.postJsInWebView(main, main.getWebFragment().getBrowser(), JavaScriptUtils.genericCallbackFunction(callback, data));
    }

    public static void payResult(Context ctx, int code) {
        // The result code travels as a string extra named "code".
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(MainActivity.PAY_ACTION).putExtra("code", String.valueOf(code)));
    }

    public static void showShareBoard(final Activity activity, final ShareItem item, final int type) {
        // The dialog rows follow values() order, so the clicked index which maps straight back to
        // medias[which].
        final SHARE_MEDIA[] medias = SHARE_MEDIA.values();
        String[] names = new String[medias.length];
        for (int i = 0; i < medias.length; i++) {
            names[i] = medias[i].toString();
        }
        new AlertDialog.Builder(activity).setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ShareHelper.getInstance(activity).share(medias[which], item.title, item.content, item.targetUrl,
                                item.imageurl, type, item.callbackMethod);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cancelling answers the page's callback with "0".
                        callJs(activity, item.callbackMethod, "0");
                    }
                })
                .show();
    }

    public static void pay(Activity activity, ViewGroup webview, PayModel model) {
        // The page's callback is stored before paying, so it is in place when the result broadcast
        // goes out.
        MainActivity.jsCallbackMethod = model.getCallbackMethod();
        payResult(activity, SocialPlatform.pay(activity, model.getPaytype(), model.getReqs()));
    }

    public static void login(Activity activity, ViewGroup webview, LoginItem item) {
        SHARE_MEDIA platform = media(item.platform);
        // The platform must match a SHARE_MEDIA name, ignoring case, and the activity must be able
        // to take the login result.
        if (platform == null || !(activity instanceof LoginListener)) {
            AppUtils.showToast(activity, "不支持的登录平台！");
            return;
        }
        loginListener = (LoginListener) activity;
        loginItem = item;
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showLoginDialog();
        }
        // When the platform client cannot start a login, the pending login ends at once as a
        // failure, through answerLogin with null data.
        if (!SocialPlatform.login(activity, platform.toString())) {
            AppUtils.showToast(activity, "未安装" + platform + "客户端，无法登录");
            answerLogin(platform.toString(), null);
        }
    }

    /** The platform's answer to the pending login: its data (with "openid"), or null for failure. */
    public static void answerLogin(String platform, Bundle data) {
        // Answers for another platform, or with no login pending, are ignored.
        if (loginItem == null || !platform.equalsIgnoreCase(loginItem.platform)) {
            return;
        }
        LoginListener listener = loginListener;
        LoginItem item = loginItem;
        // The pending state is cleared before the listener runs, so a second answer for the same
        // login is ignored.
        loginListener = null;
        loginItem = null;
        Map<String, Object> map = new HashMap<>();
        if (data != null) {
            for (String k : data.keySet()) {
                map.put(k, data.get(k));
            }
        }
        // openid is taken out of the map; every other bundle entry reaches the listener as extra
        // data, and no openid means failure.
        Object openId = map.remove("openid");
        if (openId == null) {
            listener.loginError(item.callbackMethod);
        } else {
            // The first argument is 1 when the item has no forward URL and 0 when it has one.
            listener.loginSuccess(TextUtils.isEmpty(item.forwardurl) ? 1 : 0, item.forwardurl, item.callbackMethod,
                    media(item.platform), openId.toString(), map);
        }
    }

    /** Scans a QR code; the text comes back to MainActivity as result 1000 (to callback when given). */
    public static void scanQrCode(Activity activity, String callback) {
        scanCallback = callback;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission only request 110 is sent; opening the scanner then waits
            // for openScanner to be called after the grant.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 110);
        } else {
            openScanner(activity, AppConfig.getInstance(activity).cameraAction);
        }
    }

    /** Opens the app's scanner (the activity of cameraAction) once the camera permission is granted. */
    public static void openScanner(Activity activity, String cameraAction) {
        // scanMode is 1 when no callback was given and 0 otherwise.
        GlobalState.scanMode = TextUtils.isEmpty(scanCallback) ? 1 : 0;
        // setPackage keeps the cameraAction intent inside this app.
        activity.startActivityForResult(new Intent(cameraAction).setPackage(activity.getPackageName())
                .putExtra("callback", scanCallback), 1000);
    }

    /** Clears the browser's cache (system or X5 WebView) and the app's cache dirs. */
    public static void clearCache(Activity activity, final ViewGroup webview, int type) {
        // Only the system WebView and X5Browser get a browser cache clear; for any other view the
        // cache dirs below are still cleared.
        if (webview instanceof WebView || webview instanceof X5Browser) {
            // The clear is posted to the view so it runs on the view's thread.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    if (webview instanceof X5Browser) {
                        ((X5Browser) webview).clearCache(true);
                    } else {
                        ((WebView) webview).clearCache(true);
                    }
                }
            });
        }
        for (File dir : new File[]{activity.getCacheDir(), activity.getExternalCacheDir()}) {
            AppUtils.delete(dir, false);
        }
        AppUtils.showToast(activity, "缓存已清除");
    }

    public static void registerTags(Activity activity, ViewGroup webview, TagPushModel model) {
        String type = AppConfig.getInstance(activity).pushType;
        // The tag list becomes a set, so duplicate tags collapse to one.
        boolean ok = SocialPlatform.setPushTags(activity, type, new HashSet<>(model.getTag()), true);
        // The page's callback gets "1" on success and "0" on failure.
        callJs(activity, model.getCallbackMethod(), ok ? "1" : "0");
    }

    /**
     * Looks up a SHARE_MEDIA by its toString, ignoring case; null when nothing matches.
     */
    private static SHARE_MEDIA media(String name) {
        for (SHARE_MEDIA m : SHARE_MEDIA.values()) {
            if (m.toString().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }
}
