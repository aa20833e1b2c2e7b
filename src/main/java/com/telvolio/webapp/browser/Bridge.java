/*
 * Exposes native Android features to page JavaScript through methods marked @JavascriptInterface
 * on an object tied to one Activity and its browser view. Most methods first read a feature flag
 * from the AppConfig singleton and show a toast or return quietly when it is off. They then act
 * directly, forward to jsCallback or the bottom-menu listener, post an EventBusMessage for a
 * subscriber elsewhere, or request a permission and leave the rest to the Activity as
 * PermissionListener. Results go back as a call to a page-supplied callback name, built by
 * JavaScriptUtils or passed to postJs on LocalBrowser or X5Browser, whichever
 * AppUtils.isLocalBrowser selects. Callback names for later results are parked in GlobalState or
 * AppConfig fields, so a newer call replaces a pending one.
 */
package com.telvolio.webapp.browser;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jsyh.fingerpirnt.FingerprintChecker;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.listeners.ChangeBottomMenuListener;
import com.telvolio.webapp.browser.listeners.NetChangeListeners;
import com.telvolio.webapp.browser.listeners.PermissionListener;
import com.telvolio.webapp.browser.listeners.WebViewJavaScripteCallback;
import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.component.PushComponent;
import com.telvolio.webapp.component.QRCodeComponent;
import com.telvolio.webapp.component.SportStepCommponent;
import com.telvolio.webapp.component.wx.WechatComponent;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.manager.ActivityStack;
import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.BottomMenuItemModel;
import com.telvolio.webapp.modes.CheckMapResult;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.LoginItem;
import com.telvolio.webapp.modes.PayModel;
import com.telvolio.webapp.modes.PhoneInfoModel;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.ShareItem;
import com.telvolio.webapp.modes.TagPushModel;
import com.telvolio.webapp.utils.NetBroadcastReceiver;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.MainThreadHandler;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.NotificationUtils;
import com.telvolio.webapp.utils.PermissionUtils;
import com.telvolio.webapp.utils.PlatformUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.tencent.smtt.sdk.TbsVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance serves one Activity and one browser view. Its public methods are reachable from
 * page script, and all their parameters arrive as strings or string arrays supplied by the page.
 */
public class Bridge {
    /**
     * Host activity. Besides the ChangeBottomMenuListener cast in the constructor, methods also
     * cast it to PermissionListener, NetChangeListeners and MainActivity, so it must implement or
     * be each of those for the methods that cast it.
     */
    public Activity context;
    /**
     * Browser container. Methods cast it to LocalBrowser or X5Browser according to
     * AppUtils.isLocalBrowser(context), so its runtime type must match that answer or those casts
     * throw ClassCastException.
     */
    public ViewGroup webview;
    /**
     * Receives parsed bottom-menu items from setBottomMenu; it is the same object as context.
     */
    private ChangeBottomMenuListener bottomMenuListener;
    /**
     * Shared Gson instance, used both to parse page JSON (ShareItem, LoginItem,
     * BottomMenuItemModel) and to serialize results such as CheckMapResult and PhoneInfoModel.
     */
    private Gson gson;
    /**
     * Connectivity receiver registered by openNetListen; kept so a later openNetListen or
     * closeNetListen can unregister it. It is null whenever no listener is registered.
     */
    private NetBroadcastReceiver receiver;
    /**
     * Host-side handler for layout, title, color and feature events. Only setScreenOrientation,
     * awakeOtherWebview and the three layout-control methods check it for null; every other caller
     * requires it to be non-null.
     */
    private WebViewJavaScripteCallback jsCallback;

    /**
     * Casts the activity to ChangeBottomMenuListener right away, so an activity that does not
     * implement it fails here with ClassCastException instead of later in setBottomMenu.
     */
    public Bridge(Activity context, ViewGroup webview,WebViewJavaScripteCallback jsCallback){
        this.context = context;
        this.webview = webview;
        gson = new Gson();
        this.jsCallback = jsCallback;
        bottomMenuListener = (ChangeBottomMenuListener) context;
    }

    /**
     * Only writes the page-supplied description into AppConfig; despite the get prefix it returns
     * nothing to the page.
     */
    @JavascriptInterface
    public void getDescription(String description){
        AppConfig.getInstance(context).setDescription(description);
    }

    /**
     * Normalises a charset or content-type string before storing it in AppConfig.
     */
    @JavascriptInterface
    public void getCharset(String string){
        // Null or empty input becomes utf-8. A value without charset= is stored unchanged, for
        // example gbk stays gbk.
        if(TextUtils.isEmpty(string)){
            string = "utf-8";
        } else if(string.contains("charset=")){
            // 8 is the length of charset=, so the substring starts just after the equals sign:
            // text/html; charset=gbk becomes gbk. Anything after the value, such as a trailing
            // semicolon, is kept.
            string = string.substring(string.indexOf("charset=")+8);
        }
        AppConfig.getInstance(context).setCharset(string);
    }

    /**
     * Acknowledges that injection finished by calling appFinishiLoad() in the page with empty data
     * through the shared callback builder.
     */
    @JavascriptInterface
    public void injectOk(){
        String js = JavaScriptUtils.genericCallbackFunction("appFinishiLoad()","");
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }

    /**
     * Shares a ShareItem parsed from JSON. Either the primary or the secondary share flag is
     * enough to proceed.
     */
    @JavascriptInterface
    public void share(String json){
        if(!AppConfig.getInstance(context).shareEnabled&&!AppConfig.getInstance(context).secondaryShareEnabled){
            Toast.makeText(context,"请先开启分享功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            // Gson returns null for a null or empty json string. The field access on the next line
            // then throws NullPointerException, which the catch below reports just like a syntax
            // error.
            final ShareItem shareItem = gson.fromJson(json, ShareItem.class);
            // Content and title are both required. Content is checked first, so a payload missing
            // both reports only the content toast.
            if(shareItem.content==null||shareItem.content.equals("")){
                AppUtils.showToast(context,"分享内容不能为空！");
            } else if(shareItem.title == null||shareItem.title.equals("")){
                AppUtils.showToast(context,"分享标题不能为空！");
            } else {
                // The share board and share helper run on the main thread, while this method runs
                // on the script-interface thread; the final shareItem is captured by the Runnable.
                MainThreadHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(shareItem.platform)) { // 没有指定分享平台
                            PlatformUtils.showShareBoard(context, shareItem, 0);
                        } else {
                            // Picks the first SHARE_MEDIA constant whose name equals the platform
                            // case-insensitively, so weixin matches a constant named WEIXIN. A
                            // platform that matches none does nothing and shows no message.
                            for (SHARE_MEDIA p : SHARE_MEDIA.values()) {
                                if (p.toString().equalsIgnoreCase(shareItem.platform)) {
                                    // Mode 0 with the item's own callbackMethod.
                                    // shareImageByPlatform calls the same helper with mode 1 and a
                                    // downloaded local file instead of a URL.
                                    ShareHelper.getInstance(context).share(p, shareItem.title, shareItem.content, shareItem.targetUrl, shareItem.imageurl, 0, shareItem.callbackMethod);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            AppUtils.showToast(context,"分享数据格式错误！");
        }
    }
    /**
     * Validates only imageurl and hands the whole ShareItem to whichever EventBus subscriber
     * handles the shareImage event; title and content may be empty here.
     */
    @JavascriptInterface
    public void shareImage(String json){
        // 传递一个图片地址
        if(!AppConfig.getInstance(context).shareEnabled&&!AppConfig.getInstance(context).secondaryShareEnabled){
            AppUtils.showToast(context,"请先开启分享功能!");
            return;
        }
        try {
            // Parse failures and a null item, from null or empty json, both end in the catch
            // below.
            ShareItem item = gson.fromJson(json, ShareItem.class);
            if (item.imageurl == null || item.imageurl.equals("")) {
                AppUtils.showToast(context, "分享图片不能为空！");
            } else {
                EventBusMessage busMessage = new EventBusMessage();
                busMessage.event ="shareImage";
                busMessage.setObject(item);
                EventBus.getDefault().post(busMessage);
            }
        }catch (Exception e){
            AppUtils.showToast(context,"分享数据格式错误！");
        }
    }
    /**
     * Forwards the raw data string unparsed, under map key data, as a shareCutImage event; no
     * format check happens here.
     */
    @JavascriptInterface
    public void shareCutImage(String data){
        if(!AppConfig.getInstance(context).shareEnabled&&!AppConfig.getInstance(context).secondaryShareEnabled){
            AppUtils.showToast(context,"请先开启分享功能!");
            return;
        }
        EventBusMessage busMessage = new EventBusMessage();
        Map<String,String> mapData = new HashMap<>();
        busMessage.event = "shareCutImage";
        mapData.put("data",data);
        busMessage.setMapData(mapData);
        EventBus.getDefault().post(busMessage);
    }
    /**
     * Downloads every URL to GlobalState.imageCacheDir, then shares the local files with the
     * description. Unlike share and shareImage, only the primary share flag is accepted here.
     */
    @JavascriptInterface
    public void shareMultiImage(String[] urls,final String description){
        if(!AppConfig.getInstance(context).shareEnabled){
            AppUtils.showToast(context,"请先开启分享功能!");
            return;
        }
        // A null or empty URL array returns silently, without a toast or download.
        if(urls==null||urls.length<1)return;
        // The callback reports each file as it arrives, which is only logged, and then the list of
        // downloaded paths.
        DownloadUtils.downloadImages(urls, GlobalState.imageCacheDir, new DownloadUtils.DownloadCallback() {
            @Override
            public void onFileDownloaded(String path) {
                LogUtils.debug(path);
            }

            @Override
            public void onImagesDownloaded(final List<String> filesPath) {
                // Result handling is posted to the view's thread before showing toasts or starting
                // the share.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        // At least two downloaded files are needed: none shows a download-failure
                        // toast, one shows a toast asking for more than one image, and two or more
                        // are shared together with the description.
                        if(filesPath.isEmpty()){
                            AppUtils.showToast(context,"图片下载失败");
                        } else if(filesPath.size()<2){
                            AppUtils.showToast(context,"可支持分享图片必须大于1");
                        } else {
                            ShareHelper.shareImages(context,description,filesPath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same download flow as shareMultiImage but with no minimum count and no description, so a
     * single downloaded image is still shared.
     */
    @JavascriptInterface
    public void shareMultiImageToSome(String[] urls){
        if(!AppConfig.getInstance(context).shareEnabled){
            AppUtils.showToast(context,"请先开启分享功能!");
            return;
        }
        if(urls==null||urls.length<1)return;
        DownloadUtils.downloadImages(urls, GlobalState.imageCacheDir, new DownloadUtils.DownloadCallback() {
            @Override
            public void onFileDownloaded(String path) {
                LogUtils.debug(path);
            }

            @Override
            public void onImagesDownloaded(final List<String> filesPath) {
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        if(filesPath.isEmpty()){
                            AppUtils.showToast(context,"图片下载失败");
                        } else {
                            ShareHelper.shareImages(context, null, filesPath);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads one image and shares it to a named platform. Platform, imageUrl and callback must
     * all be non-empty, otherwise it returns with no message.
     */
    @JavascriptInterface
    public void shareImageByPlatform(final String platform,final String imageUrl,final String callback){
        if(!AppConfig.getInstance(context).shareEnabled&&!AppConfig.getInstance(context).secondaryShareEnabled){
            Toast.makeText(context, "请先开启分享功能!", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(platform)||TextUtils.isEmpty(imageUrl)||TextUtils.isEmpty(callback))return;
        // Every call writes to the same file name shareImae.png in the image cache, so a later
        // download overwrites the file left by an earlier one.
        DownloadUtils.downloadFile(imageUrl, GlobalState.imageCacheDir, "shareImae.png", new DownloadUtils.DownloadCallback() {
            @Override
            public void onFileDownloaded(String path) {
                MainThreadHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty path is how the download helper signals failure here; a toast
                        // asks the user to retry.
                        if(TextUtils.isEmpty(path)){
                            AppUtils.showToast(context,"图片地址有误，请重新尝试！");
                        } else {
                            for (SHARE_MEDIA p : SHARE_MEDIA.values()) {
                                if (p.toString().equalsIgnoreCase(platform)) {
                                    // Title is a single space and content is empty, with mode 1,
                                    // so only the image and the callback carry meaning.
                                    ShareHelper.getInstance(context).share(p, " ", "", null, path, 1, callback);
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            // Left empty because downloadFile reports a single file through onFileDownloaded.
            @Override
            public void onImagesDownloaded(List<String> filesPath) {

            }
        });
    }

    /**
     * Shares music only when the from value contains WEIXIN; the source value must be non-empty
     * and the primary share flag on.
     */
    @JavascriptInterface
    public void shareMusic(final String from, final String title, String description, String musicUrl, String targetUrl, String imageUrl, final String callback){
        if(TextUtils.isEmpty(from))return;
        if(!AppConfig.getInstance(context).shareEnabled){
            Toast.makeText(context,"请先开启分享功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback is stored in two shared static fields before sharing.
        // GlobalState.callbackMethod is also written by shareVideo and getToken, so the most
        // recent of those calls owns it.
        GlobalState.callbackMethod = callback;
        PlatformUtils.shareCallback = callback;
        // Uses contains, so both WEIXIN and, for example, WEIXIN_CIRCLE take this branch and pass
        // the full from value through to the component.
        if(from.contains("WEIXIN")){
            new WechatComponent(context,context.getResources().getString(R.string.WX_APP_ID),context.getResources().getString(R.string.WX_AppSecret)).shareMusic(from,title,description,musicUrl,targetUrl,imageUrl);
            return;
        }
        // QQ, QZONE and SINA match cases with no statements, and any other value reaches the end
        // of the method, so none of them share anything.
        switch (from){
            case "QQ":
                break;
            case "QZONE":
                break;
            case "SINA":
                break;
        }
    }

    /**
     * Same flow as shareMusic for video: flag and source checks, callback stored in both static
     * fields, and only values containing WEIXIN are shared.
     */
    @JavascriptInterface
    public void shareVideo(final String from, final String title, String description, String videoUrl, String targetUrl, final String callback){
        if(TextUtils.isEmpty(from))return;
        if(!AppConfig.getInstance(context).shareEnabled){
            Toast.makeText(context,"请先开启分享功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        GlobalState.callbackMethod = callback;
        PlatformUtils.shareCallback = callback;
        if(from.contains("WEIXIN")){
            new WechatComponent(context,context.getResources().getString(R.string.WX_APP_ID),context.getResources().getString(R.string.WX_AppSecret)).shareVideo(from,title,description,videoUrl,targetUrl);
            return;
        }
        switch (from){
            case "QQ":
                break;
            case "QZONE":
                break;
            case "SINA":
                break;
        }
    }

    /**
     * Starts a payment from raw order data. Checks run in order: data present, type present, type
     * exactly WEIXIN or ALIPAY (case-sensitive), then callback present.
     */
    @JavascriptInterface
    public void pay(String reqs,String paytype,String callbackMethod){
        try {
            if(TextUtils.isEmpty(reqs)) {
                AppUtils.showToast(context,"订单数据不能为空!");
                return;
            }
            if(TextUtils.isEmpty(paytype)) {
                AppUtils.showToast(context,"请输入支付类型!");
                return;
            }
            if(!("WEIXIN".equals(paytype)||"ALIPAY".equals(paytype))){
                AppUtils.showToast(context,"未识别的支付类型!");
                return;
            }
            // reqs is passed through as-is; whatever parsing PayModel or PlatformUtils.pay
            // performs can throw into the catch below, which shows the format-error toast.
            PayModel payModel = new PayModel(paytype, reqs, callbackMethod);
            if(payModel.getPaytype()==null||payModel.getPaytype().equals("")){
                AppUtils.showToast(context,"支付类型不能为空！");
            } else if(payModel.getCallbackMethod()==null||payModel.getCallbackMethod().equals("")){
                AppUtils.showToast(context,"支付完成之后回调方法不能为空！");
            } else {
                PlatformUtils.pay(context,webview,payModel);
            }
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.showToast(context,"支付数据格式错误！");
        }
    }

    /**
     * Pays through the WeChat component using merchant id, key and secret held in AppConfig. All
     * three must be non-empty, and payEnabled must be on.
     */
    @JavascriptInterface
    public void wxPay(String out_trade_no,String totalAmount,String notifyUrl,String tradeType,String attach,String jsCallbackMethod){
        if(!AppConfig.getInstance(context).payEnabled){
            Toast.makeText(context,"您未开启支付功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(AppConfig.getInstance(context).wxPayMerchantId)||TextUtils.isEmpty(AppConfig.getInstance(context).wxPayKey)||TextUtils.isEmpty(AppConfig.getInstance(context).wxPaySecret)){
            Toast.makeText(context,"您的微信支付配置不完整!",Toast.LENGTH_SHORT).show();
            return;
        }
        final WechatComponent component = new WechatComponent(context,context.getResources().getString(R.string.WX_APP_ID),context.getResources().getString(R.string.WX_AppSecret));
        // The callback goes into a static field on MainActivity before paying, so only one wxPay
        // callback can be pending; a second call replaces the first.
        MainActivity.jsCallbackMethod = jsCallbackMethod;
        component.pay(AppConfig.getInstance(context).wxPayMerchantId,out_trade_no,totalAmount,tradeType,notifyUrl,AppConfig.getInstance(context).wxPayKey,AppConfig.getInstance(context).wxPaySecret,attach);
    }

    /**
     * Parses a LoginItem and starts platform login on the main thread.
     */
    @JavascriptInterface
    public void login(String reqs){
        try {
            final LoginItem loginItem = gson.fromJson(reqs, LoginItem.class);
            if(loginItem.platform==null||loginItem.platform.equals("")){
                AppUtils.showToast(context,"登录平台不能为空！");
            } else if((loginItem.forwardurl==null||loginItem.forwardurl.equals(""))&&(loginItem.callbackMethod==null||loginItem.callbackMethod.equals(""))){
                AppUtils.showToast(context,"登录成功后跳转地址与登录成功后回调的js函数不能同时为空！");
            } else {
                MainThreadHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PlatformUtils.login(context, webview, loginItem);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            AppUtils.showToast(context,"登录数据格式错误！");
        }
    }

    /**
     * Starts a camera QR scan and stores the result callback in AppConfig.qrCallback.
     */
    @JavascriptInterface
    public void qrcoder(String who,String callback){
        if(!AppConfig.getInstance(context).qrScanEnabled){
            AppUtils.showToast(context,"您没有开通扫一扫功能哦!");
            return;
        }
        // qrType is reset to 0 on every scan entry point. qrSource changes only when who is
        // non-empty, so an empty who keeps the previous source.
        GlobalState.qrType = 0;
        if(!TextUtils.isEmpty(who)){
            GlobalState.qrSource = who;
        }
        AppConfig.getInstance(context).qrCallback = callback;
        PlatformUtils.scanQrCode(context,callback);
    }
    /**
     * Variant without the qrScanEnabled check. It passes a null callback and leaves
     * AppConfig.qrCallback as it was.
     */
    @JavascriptInterface
    public void qrcoderWithCallback(String who){
        GlobalState.qrType = 0;
        if(!TextUtils.isEmpty(who)){
            GlobalState.qrSource = who;
        }
        PlatformUtils.scanQrCode(context,null);
    }
    /**
     * Decodes a QR code from a picked photo. It sets the same shared state as qrcoder and then
     * asks for storage permissions with request code 10127; the activity, as PermissionListener,
     * continues from there.
     */
    @JavascriptInterface
    public void qrPhoto(String who,String callback){
        if(!AppConfig.getInstance(context).qrScanEnabled){
            AppUtils.showToast(context,"您没有开通扫一扫功能哦!");
            return;
        }
        GlobalState.qrType = 0;
        if(!TextUtils.isEmpty(who)){
            GlobalState.qrSource = who;
        }
        AppConfig.getInstance(context).qrCallback = callback;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.requestPermissions(context, permissions, (PermissionListener) context, 10127);
    }
    /**
     * Same checks and shared state as qrcoder, but hands the page-supplied url to
     * QRCodeComponent.image instead of opening the camera.
     */
    @JavascriptInterface
    public void qrUrl(String who,String url,String callback){
        if(!AppConfig.getInstance(context).qrScanEnabled){
            AppUtils.showToast(context,"您没有开通扫一扫功能哦!");
            return;
        }
        GlobalState.qrType = 0;
        if(!TextUtils.isEmpty(who)){
            GlobalState.qrSource = who;
        }
        AppConfig.getInstance(context).qrCallback = callback;
        QRCodeComponent.image(context,url);
    }

    /**
     * Clears the cache through PlatformUtils with mode 0 and no confirmation, unlike cleanData.
     */
    @JavascriptInterface
    public void cleanCache(){
        PlatformUtils.clearCache(context, webview, 0);
    }
    /**
     * Asks for confirmation first. Only the positive button clears app data; the negative button
     * just closes the dialog.
     */
    @JavascriptInterface
    public void cleanData(){
        new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.clear_dialog_hint))
                .setNegativeButton(context.getResources().getString(R.string.clear_dialog_cancel), null)// 否定按钮文字
                .setPositiveButton(context.getResources().getString(R.string.clear_dialog_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.clearAppData(context);
                    }
                })
                .create().show();
    }
    /**
     * One of the few methods that returns a value synchronously to the page instead of calling a
     * callback: the inside_version_code string resource.
     */
    @JavascriptInterface
    public String getBuild(){
        return context.getResources().getString(R.string.inside_version_code);
    }
    // 负责给webview设置状态
    @JavascriptInterface
    public void setScreenOrientation(String orientation){
        if(AppConfig.getInstance(context).screenOrientationEnabled){
            if(TextUtils.isEmpty(orientation)){
                return;
            }
            if(jsCallback!=null)jsCallback.onScreenOrientation(orientation);
        } else {
            AppUtils.showToast(context,"您没有开通此功能哦");
        }
    }

    /**
     * Passes the url to the host unchecked, including null or empty.
     */
    @JavascriptInterface
    public void awakeOtherWebview(String url){
        if(AppConfig.getInstance(context).awakeOtherBrowserEnabled){
            if(jsCallback!=null)jsCallback.onAwakeOtherBrowser(url);
        } else
            AppUtils.showToast(context,"您没有开通此功能哦");
    }

    /**
     * Requires both the navigation bar and its layout-control flag.
     */
    @JavascriptInterface
    public void controllNavigateLayout(String flag,final String callback){
        if(AppConfig.getInstance(context).navigationBarEnabled&&AppConfig.getInstance(context).navigationLayoutControlEnabled){
            if(jsCallback!=null)jsCallback.controlNavigatorLayout(flag,callback);
        } else {
            AppUtils.showToast(context,"您没有开通此功能哦");
        }
    }

    /**
     * Requires both the bottom menu and its tab-control flag; the leading true is always passed.
     */
    @JavascriptInterface
    public void controlBottomTabLayout(String flag,final String callback){
        if(AppConfig.getInstance(context).bottomMenuEnabled&&AppConfig.getInstance(context).bottomTabControlEnabled){
            if(jsCallback!=null)jsCallback.controlBottomTabLayout(true,flag,callback);
        } else {
            AppUtils.showToast(context,"您没有开通此功能哦");
        }
    }

    /**
     * Requires both the left menu and its control flag.
     */
    @JavascriptInterface
    public void controlLeftMenuLayout(String flag){
        if(AppConfig.getInstance(context).leftMenuEnabled&&AppConfig.getInstance(context).leftMenuControlEnabled){
            if(jsCallback!=null)jsCallback.controlLeftMenuLayout(flag);
        } else {
            AppUtils.showToast(context,"您没有开通此功能哦");
        }
    }

    /**
     * The URL is read from the browser view on the view's thread, so the copy is posted. The
     * success toast is shown right away, before the posted copy has run.
     */
    @JavascriptInterface
    public void copyUrlToClipboard(){
        if(AppUtils.isLocalBrowser(context)){
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.copyToClipboard(context,((LocalBrowser)webview).getUrl());
                        }
                    });
        } else {
            webview.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.copyToClipboard(context,((X5Browser)webview).getUrl());
                }
            });
        }
        AppUtils.showToast(context,"复制成功!");
    }

    /**
     * Copies the given text as-is; no feature flag is checked.
     */
    @JavascriptInterface
    public void copyText(String text){
        AppUtils.copyToClipboard(context,text);
    }

    /**
     * Returns the device id to callback, first requesting READ_PHONE_STATE when it is missing.
     */
    @JavascriptInterface
    public void getDeviceIdentifier(String callback){
        if(!AppConfig.getInstance(context).deviceIdentifierEnabled){
            AppUtils.showToast(context,"您没有开通此功能哦");
            return;
        }
        // The callback is stored before any permission branch, so it is already saved on every
        // path that ends in a permission request.
        AppConfig.getInstance(context).setDeviceIdCallback(callback);
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED){
            // This preference records whether the permission was ever requested.
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, and the flag tells those two cases apart.
            String phoneStateAsked = (String)PrefUtils.get(context,"permisson_phone_state","");
            // Requests again when never asked, or when the system would show a rationale. Asked
            // before with no rationale means further requests would be refused, so the settings
            // dialog is shown instead.
            if(TextUtils.isEmpty(phoneStateAsked)||ActivityCompat.shouldShowRequestPermissionRationale(context,Manifest.permission.READ_PHONE_STATE)){
                // Marks the permission as asked before the first request, so the next call can
                // tell the two false-rationale cases apart.
                if(TextUtils.isEmpty(phoneStateAsked))PrefUtils.put(context,"permisson_phone_state","1");
                ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.READ_PHONE_STATE},140);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("需要您开启电话权限!")
                        .setNegativeButton("取消",null)
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                // Opens this app's details screen in system settings so the user
                                // can grant the permission by hand; the result comes back with
                                // request code 1400.
                                context.startActivityForResult(intent, 1400);
                            }
                        }).create().show();
            }
        } else {
            // Permission already held: answers immediately with the id from AppUtils.getDeviceId.
            String resultjs = JavaScriptUtils.genericCallbackFunction(callback,AppUtils.getDeviceId(context));
            JavaScriptUtils.postJsInWebView(context,webview,resultjs);
        }
    }

    @JavascriptInterface
    public void registerPushTag(String tags,String callback){
        if(!AppConfig.getInstance(context).tagPushEnabled||!AppConfig.getInstance(context).pushEnabled){
            AppUtils.showToast(context,"您没有开通此功能！");
            return;
        }
        // Returns only when both tags and callback are empty; either one alone continues to
        // validation.
        if(TextUtils.isEmpty(tags)&&TextUtils.isEmpty(callback))return;
        // Null tags become an empty array. String.split drops trailing empty pieces, so a,b,
        // yields [a, b], while an empty string yields one empty tag [""].
        String[] tag = tags == null ? new String[0] : tags.split(",");
        if(tag.length<0)return;
        try {
            ArrayList<String> tagList = new ArrayList<>();
            for(String s:tag){
                tagList.add(s);
            }
            TagPushModel tagModel = new TagPushModel(tagList,callback);
            // A null tags value gives an empty list and the at-least-one-tag toast. An empty tags
            // string with a callback passes with that single empty tag.
            if(tagModel.getTag()==null||tagModel.getTag().size()==0){
                AppUtils.showToast(context,"至少添加一个Tag");
            } else if(TextUtils.isEmpty(tagModel.getCallbackMethod())){
                AppUtils.showToast(context,"请添加回调方法");
            } else {
                PlatformUtils.registerTags(context,webview,tagModel);
            }
        }catch (Exception e){
            AppUtils.showToast(context,"数据格式错误");
        }

    }

    /**
     * Same parsing and validation as registerPushTag, then removal through the configured push
     * provider.
     */
    @JavascriptInterface
    public void deletePushTags(String tags,String callback){
        if(!AppConfig.getInstance(context).tagPushEnabled||!AppConfig.getInstance(context).pushEnabled){
            AppUtils.showToast(context,"您没有开通此功能！");
            return;
        }
        if(TextUtils.isEmpty(tags)&&TextUtils.isEmpty(callback))return;
        String[] tag = tags == null ? new String[0] : tags.split(",");
        if(tag.length<0)return;
        try {
            ArrayList<String> tagList = new ArrayList<>();
            for(String s:tag){
                tagList.add(s);
            }
            TagPushModel tagModel = new TagPushModel(tagList,callback);
            if(tagModel.getTag()==null||tagModel.getTag().size()==0){
                AppUtils.showToast(context,"至少添加一个Tag");
            } else if(TextUtils.isEmpty(tagModel.getCallbackMethod())){
                AppUtils.showToast(context,"请添加回调方法");
            } else {
                // The set drops duplicates, so a,a,b is removed as {a, b}.
                Set<String> sets = new HashSet<>();
                for(String s:tagModel.getTag()){
                    sets.add(s);
                }
                AppConfig config = AppConfig.getInstance(context);
                if(config.pushEnabled&&config.tagPushEnabled) {
                    // pushType 1 removes the whole set. Type 2 unsubscribes only the first tag of
                    // the list, so a,b removes just a. Types 3 and 4 do nothing.
                    if("1".equals(config.pushType)) {
                        PushComponent.deleteJpushTags(context, sets, callback);
                    } else if("2".equals(config.pushType)){
                        PushComponent.miUnsubscribeTag(context,tagModel.getTag().get(0));
                    } else if("4".equals(config.pushType)){
                    } else if("3".equals(config.pushType)) {
                    }
                }

            }
        }catch (Exception e){
            AppUtils.showToast(context,"数据格式错误");
        }
    }

    /**
     * Starts or cancels location through an EventBus message carrying the callback. When
     * gpsEnabled is off it does nothing and shows no toast.
     */
    @JavascriptInterface
    public void getLocation(String locationType,String callback){
        if(AppConfig.getInstance(context).gpsEnabled) {
            int locationtype = 0;
            // A non-integer type, for example abc or an empty string, stays 0 and starts a normal
            // request.
            if (AppUtils.isInteger(locationType)) {
                locationtype = Integer.parseInt(locationType);
            }
            EventBusMessage busMessage = null;
            // Zero or positive values start location with that type; a negative value such as -1
            // posts the cancel event instead.
            if(locationtype>=0){
                busMessage = EventBusMessage.Factory.factory("get_location", locationtype);
            } else if(locationtype<0) {
                busMessage = EventBusMessage.Factory.factory("get_location_cancel");
            }
            if (busMessage != null) {
                busMessage.setObject(callback);
                EventBus.getDefault().post(busMessage);
            }
        }
    }

    /**
     * Appends the url to the image list kept in AppConfig, with no check of its own.
     */
    @JavascriptInterface
    public void readImageUrl(String url){
        AppConfig.getInstance(context).getImageUrls().add(url);
    }
    /**
     * Ignores the url argument and opens whatever image the last hit test on the browser points
     * to. This must run on the main thread, hence the post.
     */
    @JavascriptInterface
    public void openImage(String url){
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                String imageUrl = null;
                if(AppUtils.isLocalBrowser(context)){
                    // Only an IMAGE_TYPE hit yields a URL. Any other hit, such as a link, leaves
                    // imageUrl null and nothing is opened.
                    if(((LocalBrowser)webview).getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE){
                        imageUrl = ((LocalBrowser)webview).getHitTestResult().getExtra();
                    }
                } else {
                    if(((X5Browser)webview).getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE){
                        imageUrl = ((X5Browser)webview).getHitTestResult().getExtra();
                    }
                }
                if(!TextUtils.isEmpty(imageUrl)){
                    jsCallback.onImageClick(imageUrl);
                }
            }
        });
    }

    /**
     * Only forwards when the navigation bar is enabled, and does so silently; title, image and
     * method reach the host unchecked.
     */
    @JavascriptInterface
    public void ctrlNavLeftBtnFun(String title,String image,String method){
        if(AppConfig.getInstance(context).navigationBarEnabled) {
            jsCallback.controlNavLeftMenu(title,image,method);
        }
    }

    /**
     * Right-hand counterpart of ctrlNavLeftBtnFun with the same silent flag check.
     */
    @JavascriptInterface
    public void ctrlNavRightBtnFun(String title,String image,String method){
        if(AppConfig.getInstance(context).navigationBarEnabled) {
            jsCallback.controlNavRightMenu(title,image,method);
        }
    }

    /**
     * Starts fingerprint authentication in the host, which reports to callback.
     */
    @JavascriptInterface
    public void fingerprint(final String callback){
        if(AppConfig.getInstance(context).fingerprintEnabled) {
            jsCallback.onFingerprint(callback);
        } else {
            AppUtils.showToast(context,"您没开启此功能");
        }
    }
    /**
     * Answers 1 when FingerprintChecker reports fingerprint available and 0 otherwise.
     */
    @JavascriptInterface
    public void checkFingerprint(String callback){
        if(AppConfig.getInstance(context).fingerprintEnabled) {
            boolean available = new FingerprintChecker(context).isFingerprintAvailable();
            String js = JavaScriptUtils.genericCallbackFunction(callback,available ? "1" : "0");
            JavaScriptUtils.postJsInWebView(context,webview,js);
        } else {
            AppUtils.showToast(context,"您没开启此功能");
        }
    }
    /**
     * Reports whether one package is installed. The reply is a literal object text with unquoted
     * values, for example {code:1,app:com.example.app}. Callback is not checked for emptiness.
     */
    @JavascriptInterface
    public void checkAppInstalled(String callback,String packages){
        if(TextUtils.isEmpty(packages))return;
        String jsResponse;
        if(AppUtils.isAppInstalled(context,packages)){
            jsResponse = "{code:1,app:"+packages+"}";
        } else {
            jsResponse = "{code:0,app:"+packages+"}";
        }
        jsResponse = JavaScriptUtils.genericCallbackFunction(callback,jsResponse);
        JavaScriptUtils.postJsInWebView(context,webview,jsResponse);
    }

    /**
     * Returns silently when the feature is off, the package is empty or not installed, or it names
     * this app itself.
     */
    @JavascriptInterface
    public void openApp(String packages,String callback){
        if(!AppConfig.getInstance(context).openAppEnabled)return;
        if(TextUtils.isEmpty(packages)||!AppUtils.isAppInstalled(context,packages)||context.getPackageName().equals(packages))return;
        String jsResponse;
        String isOpen = "0";
        // Uninstalled packages have already returned above, so this test passes and the page
        // always receives code 1 from this method.
        if(AppUtils.isAppInstalled(context,packages)){
            isOpen = "1";
            AppUtils.launchApp(context,packages);
        }
        jsResponse = "{code:"+isOpen+",app:"+packages+"}";
       jsResponse = JavaScriptUtils.genericCallbackFunction(callback,jsResponse);
        JavaScriptUtils.postJsInWebView(context,webview,jsResponse);
    }

    /**
     * Reads the Wi-Fi SSID and passes it to callback as a quoted JavaScript string literal built
     * by toJsStringLiteral.
     */
    @JavascriptInterface
    public void getWifiSSID(String callback){
        if(!AppConfig.getInstance(context).wifiSsidEnabled) {
            AppUtils.showToast(context,"请开启获取wifi名称权限");
            return;
        }
        String result = AppUtils.getWifiSsid(context);
        String js = "javascript:"+callback+"("+toJsStringLiteral(result)+");";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }

    /**
     * isSystem 1 changes the system brightness setting; any other non-empty value changes only
     * this window's brightness. The value string is passed through unparsed.
     */
    @JavascriptInterface
    public void setBrightness(final String value,String isSystem){
        if(!AppConfig.getInstance(context).brightnessEnabled) {
            AppUtils.showToast(context,"请开启亮度调节配置");
            return;
        }
        if(TextUtils.isEmpty(value)||TextUtils.isEmpty(isSystem))return;
        if(isSystem.equals("1")){
            setSystemBrightness(value);
        } else {
            MainThreadHandler.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.setWindowBrightness(context,value);
                }
            });
        }
    }

    /**
     * Accepts strings that start with # and are at most 7 characters, so #fff and #ff0000 pass
     * while #80ff0000 is rejected. The characters after # are not checked here.
     */
    @JavascriptInterface
    public void navbarColor(String color,String animate){
        if(TextUtils.isEmpty(color)||!color.startsWith("#")||color.length()>7) {
            return;
        }
        jsCallback.onSetStatusBarColor(color,animate,true);
    }
    /**
     * Same color-length rule as navbarColor, applied to the tab bar.
     */
    @JavascriptInterface
    public void tabbarColor(String color,String animate){
        if(TextUtils.isEmpty(color)||!color.startsWith("#")||color.length()>7) {
            return;
        }
        jsCallback.onTabBarColor(color,animate);
    }
    /**
     * persist must not be null, since equals is called on it. With 1 the mode is also saved in
     * GlobalState.stateBarMode so it can be read later.
     */
    @JavascriptInterface
    public void hideStateBar(String mode,String persist){
        if(persist.equals("1")){
            // 持久保存
            GlobalState.stateBarMode = mode;
        }
        jsCallback.onHideStatusBar(mode);
    }

    /**
     * Passes every clipboard item to callback as single-quoted JavaScript strings, separated by
     * commas. Returns without calling back when there is no clip.
     */
    @JavascriptInterface
    public void getClipboardText(String callback){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder stringBuilder = new StringBuilder();
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) return;
            for (int i = 0; i < clip.getItemCount(); i++) {
                // Backslashes are escaped first so the backslashes added for quotes and line
                // breaks are not doubled; for example it's becomes it\'s and a\b becomes a\\b.
                ClipData.Item item = clip.getItemAt(i);
                // 转义后放进js字符串
                String text = item.coerceToText(context).toString()
                        .replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                stringBuilder.append("'").append(text).append("'");
                // A comma goes between items only: two items give 'x','y'.
                if (i<clip.getItemCount()-1) {
                    stringBuilder.append(",");
                }
            }
            // The prefix is inserted after the loop so the argument list is built first, giving
            // javascript:cb('x','y').
            stringBuilder.insert(0, "javascript:" + callback + "(");
            stringBuilder.append(")");
            if(AppUtils.isLocalBrowser(context)){
                ((LocalBrowser)webview).postJs(stringBuilder.toString());
            } else {
                ((X5Browser)webview).postJs(stringBuilder.toString());
            }
        }
    }
    /**
     * Reports the cache folder size as a human-readable string, for example 1.20 MB, in single
     * quotes.
     */
    @JavascriptInterface
    public void getCacheSize(String callback){
        long size =  0;
        // Uses the external cache when external storage is mounted or not removable; otherwise the
        // internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            size = AppUtils.getFolderSize(context.getExternalCacheDir());
        } else {
            size = AppUtils.getFolderSize(context.getCacheDir());
        }
        String cacheSize = Formatter.formatFileSize(context, size);
        String js = "javascript:"+callback+"('"+cacheSize+"')";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }
    /**
     * Returns the ring volume as a quoted string in the stream's own units, not as a fraction.
     */
    @JavascriptInterface
    public void getVolume(String callback){
        int ringVolume = AppUtils.getRingVolume(context);
        String js = "javascript:"+callback+"('"+ringVolume+"')";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }

    /**
     * value is a fraction of the system stream's maximum. Non-numeric input and negatives return
     * without change.
     */
    @JavascriptInterface
    public void setVolume(String value){
        if(TextUtils.isEmpty(value))return;
        float scale ;
        try {
            scale = Float.parseFloat(value);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        if(scale<0)return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The cast truncates: 0.5 with a maximum of 7 gives 3. Only negatives were rejected, so
        // the product is used as computed.
        int volume = (int)(scale*audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        // FLAG_SHOW_UI shows the system volume panel while the level changes.
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,volume,AudioManager.FLAG_SHOW_UI);
    }
    /**
     * Returns the music stream volume, in stream units, as a string through the shared callback
     * builder.
     */
    @JavascriptInterface
    public void getMusicVolume(String callback){
        // 返回音乐的音量
        int value = AppUtils.getMusicVolume(context);
        String result = value+"";
        String js = JavaScriptUtils.genericCallbackFunction(callback,result);
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }
    /**
     * Same fraction rule as setVolume for the music stream: 0.4 with a maximum of 15 gives 6.
     */
    @JavascriptInterface
    public void setMusicVolume(String value){
        // 设置音乐的音量
        if(TextUtils.isEmpty(value))return;
        float scale ;
        try {
            scale = Float.parseFloat(value);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        if(scale<0)return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = (int)(scale*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Plays the default notification sound once, looked up through the application context.
     */
    @JavascriptInterface
    public void msgRing(){
        //提示音
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
        ringtone.play();
    }

    // 判断百度地图
    @JavascriptInterface
    public void checkBDMap(String callback){
        if(TextUtils.isEmpty(callback))return;
        CheckMapResult mapResult;
        String result;
        if (AppUtils.isAppInstalled(context,"com.baidu.BaiduMap")){
            result = "1";
        } else
        {
            result = "0";
        }
        mapResult = new CheckMapResult(result,"BDMap");
        String resultJson = gson.toJson(mapResult);
        resultJson = JavaScriptUtils.genericCallbackFunction(callback,resultJson);
        JavaScriptUtils.postJsInWebView(context,webview,resultJson);
    }
    // 打开百度地图
    @JavascriptInterface
    public void openBDMap(String callback){
        if(!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"请开启GPS功能!");
            return;
        }
        String result = "0";
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("baidumap://map/"));
            context.startActivity(intent);
            result = "1";
        }catch (Exception e){
            e.printStackTrace();
        }
        String cb = gson.toJson(new CheckMapResult(result,"BDMap"));
        cb = JavaScriptUtils.genericCallbackFunction(callback,cb);
        JavaScriptUtils.postJsInWebView(context,webview,cb);
    }
    /**
     * Runs when either mapNavigationEnabled or gpsEnabled is on; the toast appears only when both
     * are off. All four coordinates are required, names are optional.
     */
    @JavascriptInterface
    public void navBDMap(String startName, String endName, String startLat, String startLng, String endLat, String endLng, String callback){
        if(!AppConfig.getInstance(context).mapNavigationEnabled&&!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"您还没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(startLat)||TextUtils.isEmpty(startLng)||TextUtils.isEmpty(endLat)||TextUtils.isEmpty(endLng))return;
        String result = "0";
        if(AppUtils.isAppInstalled(context,"com.baidu.BaiduMap")){
           result = "1";
            // Names and coordinates are concatenated without URL encoding, so they must already be
            // URI-safe.
            String mapUrl = "baidumap://map/direction?" +
                    "origin=latlng:"+startLat+","+startLng+"|name:"+startName +
                    "&destination=latlng:"+endLat+","+endLng+"|name:"+endName +
                    "&mode=driving"+
                    "&coord_type=gcj02";
            // Navigates the page itself to the route URI instead of sending an Intent; the
            // callback still reports 1 as soon as the app is found installed.
            String js = "javascript:location.href='"+mapUrl+"'";
            if(AppUtils.isLocalBrowser(context)){
                ((LocalBrowser)webview).postJs(js);
            } else {
                ((X5Browser)webview).postJs(js);
            }
        }
        String resultobj = gson.toJson(new CheckMapResult(result,"BDMap"));
        resultobj = JavaScriptUtils.genericCallbackFunction(callback,resultobj);
        JavaScriptUtils.postJsInWebView(context,webview,resultobj);
    }

    /**
     * Same check pattern as checkBDMap with key GDMap.
     */
    @JavascriptInterface
    public void checkGDMap(String callback){
        if(TextUtils.isEmpty(callback))return;
        CheckMapResult mapResult;
        String result;
        if (AppUtils.isAppInstalled(context, "com.autonavi.minimap")){
            result = "1";
        } else
        {
            result = "0";
        }
        mapResult = new CheckMapResult(result,"GDMap");
        String resultJson = gson.toJson(mapResult);
        resultJson = JavaScriptUtils.genericCallbackFunction(callback,resultJson);
        JavaScriptUtils.postJsInWebView(context,webview,resultJson);
    }
    /**
     * Opens the app through a fixed traffic-view URI with fixed coordinates, restricted to the
     * checked package. Result 1 is set before startActivity is called.
     */
    @JavascriptInterface
    public void openGDMap(String callback){
        // 判断是否开启GPS
        if(!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"请开启GPS功能!");
            return;
        }
        String result;
        if(AppUtils.isAppInstalled(context,"com.autonavi.minimap")){
            result = "1";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("androidamap://showTraffic?sourceApplication=softname&poiid=BGVIS1&lat=36.2&lon=116.1&level=10&dev=0"));
            intent.setPackage("com.autonavi.minimap");
            context.startActivity(intent);
        } else {
            result = "0";
        }
        String cb = gson.toJson(new CheckMapResult(result,"GDMap"));
                cb = JavaScriptUtils.genericCallbackFunction(callback,cb);
            JavaScriptUtils.postJsInWebView(context,webview,cb);
    }

    /**
     * Same enable and coordinate rules as navBDMap, but launches a route-plan Intent restricted to
     * the installed package.
     */
    @JavascriptInterface
    public void navGDMap(String startName, String endName, String startLat, String startLng, String endLat, String endLng, String callback){
        if(!AppConfig.getInstance(context).mapNavigationEnabled&&!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"您还没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(startLat)||TextUtils.isEmpty(startLng)||TextUtils.isEmpty(endLat)||TextUtils.isEmpty(endLng))return;
        String result = "0";
        if(AppUtils.isAppInstalled(context,"com.autonavi.minimap")){
            result = "1";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.autonavi.minimap");
            // Start and destination names are concatenated unencoded, like in navBDMap.
            intent.setData(Uri.parse("amapuri://route/plan/?sid=BGVIS1&slat="+startLat+"&slon="+startLng+"&sname="+startName+"&did=BGVIS2&dlat="+endLat+"&dlon="+endLng+"&dname="+endName+"&dev=0&t=0"));
            context.startActivity(intent);
        }
        String resultobj = gson.toJson(new CheckMapResult(result,"GDMap"));
        resultobj = JavaScriptUtils.genericCallbackFunction(callback,resultobj);
        JavaScriptUtils.postJsInWebView(context,webview,resultobj);
    }

    /**
     * Same check pattern as checkBDMap with key GGMap.
     */
    @JavascriptInterface
    public void checkGGMap(String callback){
        if(TextUtils.isEmpty(callback))return;
        CheckMapResult mapResult;
        String result;
        if (AppUtils.isAppInstalled(context, "com.google.android.apps.maps")){
            result = "1";
        } else
        {
            result = "0";
        }
        mapResult = new CheckMapResult(result,"GGMap");
        String resultJson = gson.toJson(mapResult);
        resultJson = JavaScriptUtils.genericCallbackFunction(callback,resultJson);
        JavaScriptUtils.postJsInWebView(context,webview,resultJson);
    }
    /**
     * The Intent has an action and a package but no data, so the app opens on its default screen.
     */
    @JavascriptInterface
    public void openGGMap(String callback){
        // 判断是否开启GPS
        if(!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"请开启GPS功能!");
            return;
        }
        String result;
        if(AppUtils.isAppInstalled(context,"com.google.android.apps.maps")){
            result = "1";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.apps.maps");  // Google
            context.startActivity(intent);
        } else {
            result = "0";
        }
        String cb = gson.toJson(new CheckMapResult(result,"GGMap"));
        cb = JavaScriptUtils.genericCallbackFunction(callback,cb);
        JavaScriptUtils.postJsInWebView(context,webview,cb);
    }
    /**
     * Takes no place names, unlike the other nav methods; the mode is walking.
     */
    @JavascriptInterface
    public void navGGMap(String startLat, String startLng, String endLat, String endLng, String callback){
        if(!AppConfig.getInstance(context).mapNavigationEnabled&&!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"您还没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(startLat)||TextUtils.isEmpty(startLng)||TextUtils.isEmpty(endLat)||TextUtils.isEmpty(endLng))return;
        String result = "0";
        if(AppUtils.isAppInstalled(context, "com.google.android.apps.maps")){
            result = "1";
            // The URL is built by concatenation first and then run through String.format, so the
            // coordinates become part of the format string.
            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?" +
                    "saddr="+startLat+","+startLng +
                    "&daddr=" + endLat + "," + endLng + "&mode=walking&sensor=false");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            intent.setPackage("com.google.android.apps.maps");
            context.startActivity(intent);
        }
        String resultobj = gson.toJson(new CheckMapResult(result,"GGMap"));
        resultobj = JavaScriptUtils.genericCallbackFunction(callback,resultobj);
        JavaScriptUtils.postJsInWebView(context,webview,resultobj);
    }

    /**
     * Same check pattern as checkBDMap with key TXMap.
     */
    @JavascriptInterface
    public void checkTXMap(String callback){
        if(TextUtils.isEmpty(callback))return;
        CheckMapResult mapResult;
        String result;
        if (AppUtils.isAppInstalled(context, "com.tencent.map")){
            result = "1";
        } else
        {
            result = "0";
        }
        mapResult = new CheckMapResult(result,"TXMap");
        String resultJson = gson.toJson(mapResult);
        resultJson = JavaScriptUtils.genericCallbackFunction(callback,resultJson);
        JavaScriptUtils.postJsInWebView(context,webview,resultJson);
    }

    /**
     * Opens the app by URI scheme with no package restriction, after the install check.
     */
    @JavascriptInterface
    public void openTXMap(String callback){
        // 判断是否开启GPS
        if(!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"请开启GPS功能!");
            return;
        }
        String result;
        if(AppUtils.isAppInstalled(context,"com.tencent.map")){
            result = "1";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("qqmap://map/"));
            context.startActivity(intent);
        } else {
            result = "0";
        }
        String cb = gson.toJson(new CheckMapResult(result,"TXMap"));
        cb = JavaScriptUtils.genericCallbackFunction(callback,cb);
        JavaScriptUtils.postJsInWebView(context,webview,cb);
    }
    /**
     * Same enable and coordinate rules as the other nav methods. It builds a driving route URI
     * with unencoded names.
     */
    @JavascriptInterface
    public void navTXMap(String startName, String endName, String startLat, String startLng, String endLat, String endLng, String callback){
        if(!AppConfig.getInstance(context).mapNavigationEnabled&&!AppConfig.getInstance(context).gpsEnabled) {
            // 没有开启gps
            AppUtils.showToast(context,"您还没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(startLat)||TextUtils.isEmpty(startLng)||TextUtils.isEmpty(endLat)||TextUtils.isEmpty(endLng))return;
        String result = "0";
        if(AppUtils.isAppInstalled(context,"com.tencent.map")){// 腾讯地图
			result = "1";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("qqmap://map/routeplan?type=drive").append("&from=").append(startName).append("&fromcoord=").append(startLat).append(",").append(startLng)
            .append("&to=").append(endName).append("&tocoord=").append(endLat).append(",").append(endLng).append("&policy=0&referer=myapp");
            intent.setData(Uri.parse(stringBuilder.toString()));  //路线规划URL
            context.startActivity(intent);
        }
        String resultobj = gson.toJson(new CheckMapResult(result,"TXMap"));
        resultobj = JavaScriptUtils.genericCallbackFunction(callback,resultobj);
        JavaScriptUtils.postJsInWebView(context,webview,resultobj);
    }

    /**
     * Dispatches on the map key. A key outside BDMap, GDMap, GGMap and TXMap matches no case, and
     * no callback is made.
     */
    @JavascriptInterface
    public void checkMap(String callback,String map){
        if(TextUtils.isEmpty(map)){
            AppUtils.showToast(context,"请输入地图类型");
            return;
        }
        switch (map){
            case "BDMap": // 百度地图
                checkBDMap(callback);
                break;
            case "GDMap": // 高德地图
                checkGDMap(callback);
                break;
            case "GGMap": // 谷歌地图
                checkGGMap(callback);
                break;
            case "TXMap": // 腾讯地图
                checkTXMap(callback);
                break;
        }
    }

    /**
     * Same dispatch as checkMap, to the open methods.
     */
    @JavascriptInterface
    public void openMap(String callback,String which){
        if(TextUtils.isEmpty(which)){
            AppUtils.showToast(context,"请输入地图类型");
            return;
        }
        switch (which){
            case "BDMap": // 百度地图
                openBDMap(callback);
                break;
            case "GDMap": // 高德地图
                openGDMap(callback);
                break;
            case "GGMap": // 谷歌地图
                openGGMap(callback);
                break;
            case "TXMap": // 腾讯地图
                openTXMap(callback);
                break;
        }
    }
    /**
     * Parameters come in a different order from the nav methods (coordinates first, then names,
     * callback, map key); each case reorders them. GGMap drops the names.
     */
    @JavascriptInterface
    public void navMap(String startLat,String startLng,String endLat,String endLng,String startName,String endName,String callback,String which){
        if(TextUtils.isEmpty(which)){
            AppUtils.showToast(context,"请输入地图类型");
            return;
        }
        switch (which){
            case "BDMap": // 百度地图
                navBDMap(startName, endName, startLat, startLng,endLat,endLng,callback);
                break;
            case "GDMap": // 高德地图
                navGDMap(startName, endName, startLat, startLng,endLat,endLng,callback);
                break;
            case "GGMap": // 谷歌地图
                navGGMap(startLat, startLng,endLat,endLng,callback);
                break;
            case "TXMap": // 腾讯地图
                navTXMap(startName, endName, startLat, startLng,endLat,endLng,callback);
                break;
        }
    }

    /**
     * Calls back with a bare number 1 or 0, not a quoted string or a CheckMapResult object.
     */
    @JavascriptInterface
    public void checkWX(String callback){
        if(TextUtils.isEmpty(callback))return;
        boolean isInstall = AppUtils.isAppInstalled(context, "com.tencent.mm");
        int installed = isInstall ? 1 : 0;
        String js = "javascript:"+callback+"("+installed+");";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }
    /**
     * Same as checkWX for the payment app's package.
     */
    @JavascriptInterface
    public void checkZFB(String callback){
        if(TextUtils.isEmpty(callback))return;
        boolean isInstall = AppUtils.isAppInstalled(context, "com.eg.android.AlipayGphone");
        int installed = isInstall ? 1 : 0;
        String js = "javascript:"+callback+"("+installed+");";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }

    /**
     * Forwards the module and refresh values to the host; an empty module is ignored.
     */
    @JavascriptInterface
    public void downRefresh(String module,String refresh){
        if(AppConfig.getInstance(context).pullRefreshEnabled){
            if(TextUtils.isEmpty(module))return;
            jsCallback.onJsRefreshEnable(module,refresh);
        } else {
            AppUtils.showToast(context,"您没有开启此功能");
        }
    }
    // 获取网络状态
    @JavascriptInterface
    public void netWorkState(String callback){
        if(TextUtils.isEmpty(callback))return;
        int networkState = AppUtils.getNetworkState(context);
        String js = "javascript:"+callback+"("+networkState+")";
        if(AppUtils.isLocalBrowser(context)){
            ((LocalBrowser)webview).postJs(js);
        } else {
            ((X5Browser)webview).postJs(js);
        }
    }
    // 第二种打开浏览器的方法
    @JavascriptInterface
    public void openBrowser2(String packageName,String url,String callback){
        if(TextUtils.isEmpty(packageName)||TextUtils.isEmpty(url))return;
        String result = "2";
        try {
            if(AppUtils.isAppInstalled(context,packageName)){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                PackageManager manager = context.getPackageManager();
                // getLaunchIntentForPackage returns null for a package with no launcher activity.
                // The NullPointerException that follows is caught below and reported as 2.
                ComponentName component = manager.getLaunchIntentForPackage(packageName).resolveActivity(manager);
                String className = component.getClassName();
                LogUtils.info(className);
                // The URL is sent explicitly to that package's launcher activity class, not to
                // whichever app would normally handle ACTION_VIEW.
                intent.setClassName(packageName,className);
                context.startActivity(intent);
                result = "0";
            } else {
                result = "1";
                AppUtils.showToast(context,"未安装指定浏览器");
            }
        }catch (Exception e){
            e.printStackTrace();
            result = "2";
        }
        String js = JavaScriptUtils.genericCallbackFunction(callback,result);
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }
    /**
     * browser must be non-null, since a switch on a null String throws NullPointerException.
     * Unknown names match no case and get no callback.
     */
    @JavascriptInterface
    public void openBrowser(String callback,String browser ,String url){
        switch (browser) {
            case "UC":
                openBrowser2("com.UCMobile", url, callback);
                break;
            case "QQ":
                openBrowser2("com.tencent.mtt", url, callback);
                break;
            case "Google":
                openBrowser2("com.android.chrome", url, callback);
                break;
            // SYS lets the system pick the handler for the URL: 0 on success, 2 when startActivity
            // throws.
            case "SYS":
                try{
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    context.startActivity(intent);
                    String js = JavaScriptUtils.genericCallbackFunction(callback, "0");
                    JavaScriptUtils.postJsInWebView(context, webview, js);
                } catch (Exception e){
                    e.printStackTrace();
                    String js = JavaScriptUtils.genericCallbackFunction(callback, "2");
                        JavaScriptUtils.postJsInWebView(context, webview, js);
                }
                break;
        }
    }

    //相应脚本提供的方法，利用QbSdk播放视频，videoUrl是真正的视频地址，title是视频名称
    @JavascriptInterface
    public void openVideo(final String videoUrl, final String title){
        if(!AppConfig.getInstance(context).videoEnabled)return;
        if(AppUtils.isLocalBrowser(context)) {// 系统内核上面
            try {
                // 判断正在播放的视频地址
                if(TextUtils.isEmpty(GlobalState.playingVideoUrl)){
                    MainThreadHandler.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            // The player activity is addressed by class name and started with
                            // request code 2000 so its result returns to the host activity.
                            ComponentName cn = new ComponentName(context, "com.jsyh.video.VideoActivity");
                            intent.setComponent(cn);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", videoUrl);
                            bundle.putString("title", title);
                            // An empty title is replaced with the configured default title, so the
                            // player always shows a title.
                            if(TextUtils.isEmpty(title)){
                                //  防止视频播放页面不显示标题
                                bundle.putString("title",AppConfig.getInstance(context).getDefaultTitle());
                            }
                            intent.putExtras(bundle);
                            // 当前正在播放的视频地址
                            GlobalState.playingVideoUrl = videoUrl;
                            context.startActivityForResult(intent,2000);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Without a usable TbsVideo player, nothing happens and no message is shown.
            if (TbsVideo.canUseTbsPlayer(context)) {
                Bundle bundle = new Bundle();
                bundle.putInt("screenMode", 102);
                bundle.putString("title",title);
                TbsVideo.openVideo(context, videoUrl, bundle);
            }
        }
    }
    /**
     * Removes the saved js_orientation preference, finishes every activity tracked by
     * ActivityStack, then ends the process with System.exit.
     */
    @JavascriptInterface
    public void setJsClose(){
        PrefUtils.remove(context,"js_orientation");
        ActivityStack.getInstance().finishAll();
        System.exit(0);
    }
    //获取手机信息
    @JavascriptInterface
    public void setJsPhoneInfo(String callback){
        if(!AppConfig.getInstance(context).phoneInfoEnabled){
            AppUtils.showToast(context,"您没有开启此功能");
            return;
        }
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
            PermissionUtils permissionUtils = new PermissionUtils();
            permissionUtils.requestPermissions(context, permissions, (PermissionListener) context, 10131);
        } else{
            PhoneInfoModel model = AppUtils.getPhoneInfo(context);
            if(model!=null){
                String json = gson.toJson(model);
                String js = JavaScriptUtils.genericCallbackFunction(callback, json);
                JavaScriptUtils.postJsInWebView(context, webview, js);
            }
        }
    }
    // 获取当前的版本号值
    @JavascriptInterface
    public void getVersionCode(String callback){
        String js = JavaScriptUtils.genericCallbackFunction(callback,AppUtils.getVersionCode(context)+"");
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }
    // 获取当前的版本名称
    @JavascriptInterface
    public void getVersionName(String callback){
        String js = JavaScriptUtils.genericCallbackFunction(callback, AppUtils.getVersionName(context));
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }
    //设置底部菜单
    @JavascriptInterface
    public void setBottomMenu(String data){
        if(!AppConfig.getInstance(context).bottomMenuEnabled){
            AppUtils.showToast(context,"请开启菜单栏功能");
            return;
        }
        if(!TextUtils.isEmpty(data)){
            BottomMenuItemModel modelItem = gson.fromJson(data, BottomMenuItemModel.class);
            if(modelItem.getItemId()<0)return;
            bottomMenuListener.changeBottomMenu(modelItem);
        }
    }

    // 调用js函数修改标题
    @JavascriptInterface
    public void setTitleName(String name,String call){
        if(AppConfig.getInstance(context).navigationBarEnabled) {
            jsCallback.onJsTitleName(name,call);
        }
    }
    // 导航栏透明度
    @JavascriptInterface
    public void setNavBarAlpha(String alpha,String call){
        if(!AppConfig.getInstance(context).navBarStyle.equals("1")){
            if(AppUtils.isNumber(alpha)) {
                if(AppUtils.isValidAlpha(AppUtils.parseAlpha(alpha)))
                jsCallback.onJsNavBarAlpha(AppUtils.parseAlpha(alpha), call);
            }
        }
    }
    // 底部导航条透明度
    @JavascriptInterface
    public void setTabbarAlpha(String alpha,String call){
        if(!AppConfig.getInstance(context).tabBarStyle.equals("1")) {
            if(AppUtils.isNumber(alpha)) {
                if(AppUtils.isValidAlpha(AppUtils.parseAlpha(alpha)))
                jsCallback.onJsTabbarAlpha(AppUtils.parseAlpha(alpha), call);
            }
        }
    }
    // 获取亮度
    @JavascriptInterface
    public void getBrightness(String callback){
        if(!AppConfig.getInstance(context).brightnessEnabled) {
            AppUtils.showToast(context,"请开启亮度调节配置");
            return;
        }
        String result = AppUtils.getBrightness(context)+"";
        String js = JavaScriptUtils.genericCallbackFunction(callback,result);
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs the WRITE_SETTINGS grant, checked
     * with canWrite. Without it the settings screen opens and the value is not applied, so the
     * page must call again after the grant.
     */
    private void setSystemBrightness(final String val) {
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(!Settings.System.canWrite(context)){
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivityForResult(intent, 0);
                    } else {
                        AppUtils.setSystemBrightness(context,val);
                    }
                } else {
                    AppUtils.setSystemBrightness(context,val);
                }
            }
        });
    }

    // 获取单个联系人
    @JavascriptInterface
    public void getSingleContacts(String callback){
        if(!AppConfig.getInstance(context).contactsEnabled) {
            AppUtils.showToast(context,"您没有开启此功能");
            return;
        }
        if(TextUtils.isEmpty(callback)){
            return;
        }
        GlobalState.contactPickCallback = callback;
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.requestPermissions(context, permissions, (PermissionListener) context, 10121);
    }
    // 获取所有联系人
    @JavascriptInterface
    public void getAllContact(String callback){
        if(!AppConfig.getInstance(context).contactsEnabled) {
            AppUtils.showToast(context,"您没有开启此功能");
            return;
        }
        if(TextUtils.isEmpty(callback)){
            return;
        }
        GlobalState.contactListCallback = callback;
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.requestPermissions(context, permissions, (PermissionListener) context, 10122);
    }
    // 获取联网状态
    @JavascriptInterface
    public void getNetType(final String callback){
        if(!AppConfig.getInstance(context).netStateEnabled)return;
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                String result = "";
                switch (NetworkUtils.getNetworkType(context)) {
                    case 1:
                        result = "wifi";
                        break;
                    case 2:
                        result = "2G";
                        break;
                    case 3:
                        result = "3G";
                        break;
                    case 4:
                        result = "4G";
                        break;
                    case 5:
                        result = "未知网络";
                        break;
                    case 0:
                        result = "未连接";
                        break;
                }
                String js = JavaScriptUtils.genericCallbackFunction(callback,result);
                JavaScriptUtils.postJsInWebView(context, webview, js);
            }
        });
    }
    /**
     * Starts connectivity listening. Changes reach the activity as NetChangeListeners, and
     * GlobalState.netChangeCallback names the page function.
     */
    @JavascriptInterface
    public void openNetListen(final String callback){
        if(!AppConfig.getInstance(context).netStateEnabled)return;
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                GlobalState.netChangeCallback = callback;
                // Unregistering the old receiver first keeps only one registered, so calling this
                // twice does not deliver each change twice.
                if(receiver!=null){
                    context.unregisterReceiver(receiver);
                }
                receiver = new NetBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(receiver,filter);
                // The listener is attached right after registration, on the same posted Runnable.
                receiver.setNetChangeListener((NetChangeListeners) context);
            }
        });
    }

    /**
     * Clears the stored callback to empty and unregisters only when a receiver exists; calling it
     * again after that does nothing.
     */
    @JavascriptInterface
    public void closeNetListen(){
        if(!AppConfig.getInstance(context).netStateEnabled)return;
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(receiver!=null){
                    GlobalState.netChangeCallback = "";
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
    }
    /**
     * Keeps the contact JSON and callback in GlobalState and requests WRITE_CONTACTS with code
     * 10125; the activity continues from the permission result.
     */
    @JavascriptInterface
    public void addContact(String contactJson,String callback){
        if(!AppConfig.getInstance(context).contactsEnabled) {
            AppUtils.showToast(context,"您没有开启此功能");
            return;
        }
        if(TextUtils.isEmpty(contactJson)||TextUtils.isEmpty(callback))return;
        GlobalState.addContactJson = contactJson;
        GlobalState.addContactCallback = callback;
        String[] permissions = new String[]{Manifest.permission.WRITE_CONTACTS};
        PermissionUtils permissionUtils = new PermissionUtils();
        permissionUtils.requestPermissions(context, permissions, (PermissionListener) context, 10125);
    }
    /**
     * Posts a download_file event with type 1. selectOpen must be an integer string, and data and
     * callback must be non-empty.
     */
    @JavascriptInterface
    public void downloadFile(final String data,final String callback,String selectOpen){
        // 异步方法
        if(!AppConfig.getInstance(context).downloadEnabled){
            AppUtils.showToast(context,"没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(data)||TextUtils.isEmpty(callback)||!AppUtils.isInteger(selectOpen))return;
        EventBusMessage busMessage = EventBusMessage.Factory.factory("download_file");
        Map<String,String> map = new HashMap<>();
        map.put("data",data);
        map.put("callback",callback);
        map.put("type","1");
        map.put("selectOpen",selectOpen);
        busMessage.setMapData(map);
        EventBus.getDefault().post(busMessage);
    }
    /**
     * Four-argument form that also needs a target path; it posts download_file_path with type 2.
     */
    @JavascriptInterface
    public void downloadFile(final String data, final String path, final String callback,String selectOpen){
        // 异步方法
        if(!AppConfig.getInstance(context).downloadEnabled){
            AppUtils.showToast(context,"没有开启此功能!");
            return;
        }
        if(TextUtils.isEmpty(data)||TextUtils.isEmpty(callback)||TextUtils.isEmpty(path)||!AppUtils.isInteger(selectOpen))return;
       EventBusMessage busMessage = EventBusMessage.Factory.factory("download_file_path");
        Map<String,String> map = new HashMap<>();
        map.put("data",data);
        map.put("path",path);
        map.put("type","2");
        map.put("callback",callback);
        map.put("selectOpen",selectOpen);
        busMessage.setMapData(map);
        EventBus.getDefault().post(busMessage);
    }
    /**
     * 1 keeps the screen on and 0 releases it; other values do nothing. flag must not be null,
     * since equals runs on the main thread.
     */
    @JavascriptInterface
    public void keepBright(final String flag){
        if(!AppConfig.getInstance(context).brightnessEnabled) {
            AppUtils.showToast(context,"请开启亮度调节配置");
            return;
        }
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (flag.equals("1")) {
                    //保持屏幕长亮
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (flag.equals("0")) {
                    //取消保持屏幕长亮
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }
    /**
     * Posts a showImages event with names as args, URLs as object and a display type.
     */
    @JavascriptInterface
    public void showImages(final String[] imageName,final String[] imageUrl,String type){
        if(imageName==null||imageUrl==null)return;
        if(imageName.length == 0||imageUrl.length==0)return;
        int imageType = 1;
        if(!TextUtils.isEmpty(type)){
            try {
                int tempType = Integer.parseInt(type);
                // Only 0 to 4 replace the default 1: 3 stays 3, while 7 or a non-number such as x
                // keep 1.
                if(!(tempType < 0)&&tempType<=4)imageType = tempType;
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        EventBusMessage busMessage = EventBusMessage.Factory.factory("showImages");
        busMessage.arg = imageType;
        busMessage.setArgs(new ArrayList<>(Arrays.asList(imageName)));
        busMessage.setObject(new ArrayList<>(Arrays.asList(imageUrl)));
        EventBus.getDefault().post(busMessage);
    }
    /**
     * 1 sets FLAG_SECURE, which blocks screenshots and screen recording of this window; 0 clears
     * it, and other values do nothing.
     */
    @JavascriptInterface
    public void controlScreenshot(final String flag){
        if(!AppConfig.getInstance(context).screenshotEnabled){
            AppUtils.showToast(context,"您没开启此功能");
            return;
        }
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (flag.equals("1")) {
                    //禁止截屏
                    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else if (flag.equals("0")) {
                    //允许截屏
                    context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }
    /**
     * Posts a screenshort event with arg 1 to start and 0 to stop, carrying the callback name.
     */
    @JavascriptInterface
    public void screenshortLinstener(boolean flag,String callback){
        if(!AppConfig.getInstance(context).screenshotEnabled){
            AppUtils.showToast(context,"您没开启此功能");
            return;
        }
        EventBusMessage busMessage = new EventBusMessage();
        busMessage.event = "screenshort";
        busMessage.setObject(callback);
        if(flag){
            busMessage.arg = 1;
        } else{
            busMessage.arg = 0;
        }
        EventBus.getDefault().post(busMessage);
    }

    /**
     * Posts a vibrator event with no arguments or feature check; the subscriber decides how to
     * vibrate.
     */
    @JavascriptInterface
    public void vibrator(){
        EventBusMessage busMessage = new EventBusMessage();
        busMessage.event = "vibrator";
        EventBus.getDefault().post(busMessage);
    }

    /**
     * 1 enables background audio; any other non-empty value disables it. Only the AppConfig flag
     * changes here.
     */
    @JavascriptInterface
    public void audioBackstage(String background){
        // 是否后台播放
        if(!AppConfig.getInstance(context).audioBackgroundEnabled){
            AppUtils.showToast(context,"您没有开启此功能");
            return;
        }
        if(TextUtils.isEmpty(background))return;
        AppConfig.getInstance(context).audioBackground = background.equals("1");
    }

    /**
     * Stores the slide mode in AppConfig and tells the host, with no feature flag check.
     */
    @JavascriptInterface
    public void controlSlide(String slide){
        // 是否允许侧滑
        if(TextUtils.isEmpty(slide))return;
        AppConfig.getInstance(context).slideMode = slide;
        jsCallback.onSetDrawerLayout(slide);
    }
    // 隐藏导航栏
    @JavascriptInterface
    public void controlNavBarHide(String hide){
        if(AppConfig.getInstance(context).navigationBarEnabled) {
            if (hide.equals("1")) {
                AppConfig.getInstance(context).navBarHidden = true;
            } else if (hide.equals("0")) {
                AppConfig.getInstance(context).navBarHidden = false;
            }
        }
    }
    // 隐藏底部导航栏
    @JavascriptInterface
    public void controlTabBarHide(String hide){
        if(AppConfig.getInstance(context).bottomMenuEnabled) {
            if (hide.equals("1")) {
                AppConfig.getInstance(context).tabBarHidden = true;
            } else if (hide.equals("0")) {
                AppConfig.getInstance(context).tabBarHidden = false;
            }
        }
    }
    //获取token
    @JavascriptInterface
    public void getToken(String callback){
        if(AppConfig.getInstance(context).pushEnabled&&"3".equals(AppConfig.getInstance(context).pushType)){
            if(!TextUtils.isEmpty(callback)) {
                GlobalState.callbackMethod = callback;
                PushComponent.hwGetToken();
            }
        }
    }

    //跳转小程序
    @JavascriptInterface
    public void openXCX(final String username,final String path,final String type,final String callback){
        if(!AppConfig.getInstance(context).miniProgramEnabled){
            Toast.makeText(context,"您没有开启小程序功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(type) || TextUtils.isEmpty(callback)) {
                        return;
                    }
                    // Digits only, so there is no sign and parseInt fails only on overflow:
                    // 99999999999 throws NumberFormatException and is caught below.
                    if (!Pattern.matches("^\\d+$", type)) {
                        return;
                    }
                    final int miniProgramType = Integer.parseInt(type);
                    // Accepts types 0 to 3; anything else returns quietly.
                    if (miniProgramType < 0 || miniProgramType > 3) {
                        return;
                    }
                    if (AppConfig.getInstance(context).miniProgramEnabled) {
                        String appId = context.getResources().getString(R.string.WX_APP_ID);
                        String appSecret = context.getResources().getString(R.string.WX_AppSecret);
                        WechatComponent component = new WechatComponent(context, appId, appSecret);
                        component.openXCX(username,path, miniProgramType, callback);
                    } else {
                        Toast.makeText(context, "您未开启小程序功能", Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // 获取步行步数
    @JavascriptInterface
    public void getStepNum(String callback){
        if(!AppConfig.getInstance(context).stepCounterEnabled||!SportStepCommponent.getStepInstance().isStepOpen()){
            AppUtils.showToast(context,"您没开启计步功能");
            return;
        }
        jsCallback.onStepNum(callback);
    }

    /**
     * Starts the step counter only if it is not already running, so repeated calls are harmless.
     */
    @JavascriptInterface
    public void openStep(){
        if(!AppConfig.getInstance(context).stepCounterEnabled){
            AppUtils.showToast(context,"您没开启计步功能");
            return;
        }
        if(!SportStepCommponent.getStepInstance().isStepOpen()) {
            SportStepCommponent.getStepInstance().openStep(context);
        }
    }

    /**
     * Stops the step counter without first checking whether it was started.
     */
    @JavascriptInterface
    public void closeStep(){
        if(!AppConfig.getInstance(context).stepCounterEnabled){
            AppUtils.showToast(context,"您没开启计步功能");
            return;
        }
        SportStepCommponent.getStepInstance().stopStep(context);
    }

    /**
     * Forwards the raw JSON, unparsed, as a new_fragment event.
     */
    @JavascriptInterface
    public void createWindows(String json){
        if(!AppConfig.getInstance(context).newWindowEnabled){
            Toast.makeText(context,"您没有开启打开新窗口功能!",Toast.LENGTH_SHORT).show();
            return;
        }
        EventBusMessage message = EventBusMessage.Factory.factory("new_fragment");
        message.setObject(json);
        EventBus.getDefault().post(message);
    }

    /**
     * Answers 1 or 0 depending on whether notifications are enabled for this app.
     */
    @JavascriptInterface
    public void isOpenNotice(String callback){
        if(!AppConfig.getInstance(context).pushEnabled){
            AppUtils.showToast(context,"您没有开通此功能！");
            return;
        }
        boolean isOpen = NotificationUtils.isNotificationEnabled(context);
        String isOpens = isOpen ? "1" : "0";
        String js = JavaScriptUtils.genericCallbackFunction(callback,isOpens);
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }

    /**
     * Closes the top page on the main thread; context must be a MainActivity or the cast throws.
     */
    @JavascriptInterface
    public void closeTopWindow(){
        //关闭顶部的那个页面
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                WebViewUtils.closeTopWindow((MainActivity) context);
            }
        });
    }

    /**
     * Same as closeTopWindow, but WebViewUtils also refreshes the page underneath.
     */
    @JavascriptInterface
    public void closeTopWindowRefresh(){
        //关闭顶部的那个页面,刷新前一个页面
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                WebViewUtils.closeTopWindowRefresh((MainActivity) context);
            }
        });
    }

    /**
     * Answers 1 when the FirstInstall preference is empty or 1, and 0 for any other stored value.
     */
    @JavascriptInterface
    public void isFirstInstall(String callback){
        String installed = (String) PrefUtils.get(context, "FirstInstall", "");
        String jsinstall = "0";
        if(TextUtils.isEmpty(installed)||"1".equals(installed)){
            // 第一次安装
            jsinstall = "1";
        }
        String js = JavaScriptUtils.genericCallbackFunction(callback,jsinstall);
        JavaScriptUtils.postJsInWebView(context,webview,js);
    }

    /**
     * 0 asks for a dark status bar; any other value, such as 1, asks for a light one. whiteText
     * must not be null.
     */
    @JavascriptInterface
    public void stateBarTextColor(final String whiteText){
        MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(!whiteText.equals("0")) {
                    // 白色
                    AppUtils.setStatusBarDark(context.getWindow(), false);
                } else {
                    AppUtils.setStatusBarDark(context.getWindow(), true);
                }
            }
        });
    }

    // 设置app的权限
    @JavascriptInterface
    public void setJsPermission(final String permission){
        switch (permission){
            case "RECORD_AUDIO": { // 录音
                requestPermission(Manifest.permission.RECORD_AUDIO);
                break;
            }
            case "CAMERA": { // 拍照
                requestPermission(Manifest.permission.CAMERA);
                break;
            }
            case "LOCATION": { // 定位
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            }
            case "WRITE_EXTERNAL_STORAGE": { // 写sdcard
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            }
            case "READ_EXTERNAL_STORAGE": { // 读sdcard
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            }
            case "READ_CONTACTS": { // 读取联系人
                requestPermission(Manifest.permission.READ_CONTACTS);
                break;
            }
            case "WRITE_CONTACTS": { // 写联系人
                requestPermission(Manifest.permission.WRITE_CONTACTS);
                break;
            }
            case "PHONE": { // 电话
                requestPermission(Manifest.permission.READ_PHONE_STATE);
                break;
            }
        }
    }

    private static String toJsStringLiteral(String value){
        // A null value becomes the bare literal null, so the callback receives null rather than a
        // string.
        if(value==null)return "null";
        // Removes one pair of surrounding double quotes, as Android reports UTF-8 SSIDs in quotes,
        // so "Cafe 5G" becomes Cafe 5G.
        if(value.length()>=2&&value.startsWith("\"")&&value.endsWith("\"")){
            value = value.substring(1,value.length()-1);
        }
        StringBuilder sb = new StringBuilder("\"");
        for(char c : value.toCharArray()){
            if(Character.isLetterOrDigit(c)||c==' '||c=='_'||c=='-'||c=='.'){
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ENGLISH,"\\u%04x",(int)c));
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Requests one permission with request code 1 only when it is missing; the result goes to the
     * activity's onRequestPermissionsResult.
     */
    private void requestPermission(String permission){
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{permission}, 1);
        }
    }

    @JavascriptInterface
    public void test(){

    }

}
