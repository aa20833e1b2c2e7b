/*
 * Handles the web engine's chrome callbacks for one X5Browser: console errors, JavaScript alert
 * and confirm dialogs, storage quota requests, geolocation prompts, fullscreen video, page
 * progress and file uploads. Uploads start in openFileChooser, which stores a single-Uri callback
 * in mBrowser.mUploadMessage, or in onShowFileChooser, which stores a Uri[] callback in
 * mBrowser.mUploadCallback. The intent is then launched through mBrowser.activityResult, and the
 * private startActivity listener answers the stored callback and clears it, choosing between the
 * two by its flag. openFileChooser and mode 0 of onShowFileChooser ignore a new request while one
 * is still stored, so each path has to finish by answering and nulling it; cancelUpload and
 * uploadImage can also do this from outside. Fullscreen video needs a container from the
 * two-argument constructor or setVideoFullView before onShowCustomView runs.
 */
package com.telvolio.webapp.browser.x5;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.ActivityResult;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.CacheDirUtils;
import com.telvolio.webapp.utils.FileOpenUtils;
import com.telvolio.webapp.utils.PermissionUtils;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class X5BrowserChromeClient extends WebChromeClient {

    private static final String TAG = "browserchromeclient";
    private final X5Browser mBrowser;
    private final Context mContext;
    private String mCameraPhotoPath;
    /**
     * Origin and callback from the latest geolocation prompt, kept so grantGeolocationPermission
     * can answer them after the runtime permission request returns; they are overwritten by each
     * new prompt and never cleared.
     */
    private GeolocationPermissionsCallback geoPermissionsCallback;
    private String geoPermissionCallbackOrigin;
    /**
     * Set only in file chooser mode 1 from the page's requested mode, and read through
     * isMultipleUpload() by whoever handles the posted upload event.
     */
    private boolean isMultipleUpload;
    /**
     * Non-null while a fullscreen custom view is attached to the container; it blocks a second
     * view and tells onHideCustomView whether there is anything to remove.
     */
    private View mCustomView = null;

    private FrameLayout mFullscreenContainer;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Orientation that onHideCustomView restores; it starts as portrait and is replaced by the
     * activity's current orientation each time a custom view is shown.
     */
    private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Cleared at the start of every openFileChooser and mode 0 request, and read by the flag 0
     * result handler when a camera result comes back without an intent.
     */
    public String mCameraFilePath;
    /**
     * Fallback result for the Uri[] callback when the returned intent has no data; it is only read
     * in this class, never assigned.
     */
    public Uri cameraUri;

    private X5ChromeClientListener x5ChromeClientListener;

    /**
     * Leaves mFullscreenContainer null, so setVideoFullView has to supply a container before
     * fullscreen video can be shown.
     */
    public X5BrowserChromeClient(X5Browser browser) {
        super();
        mBrowser = browser;
        mContext = browser.getContext();
    }

    public X5BrowserChromeClient(X5Browser browser, FrameLayout fullscreenContainer) {
        super();
        mBrowser = browser;
        mContext = browser.getContext();
        mFullscreenContainer = fullscreenContainer;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only error-level messages whose text starts with that prefix trigger the toast; every
        // message is still passed to super, so default console handling is unchanged.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            if (consoleMessage.message().startsWith("Uncaught TypeError: BSL.")) {
                Toast.makeText(mContext, "您调用的js方法不存在!", Toast.LENGTH_SHORT)
                        .show();
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    public boolean isMultipleUpload() {
        return isMultipleUpload;
    }

    public void setX5ChromeClientListener(X5ChromeClientListener x5ChromeClientListener) {
        this.x5ChromeClientListener = x5ChromeClientListener;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size whatever the current quota: an estimate of 5 MB yields a
        // quota of 10 MB.
        quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
                                         WebStorage.QuotaUpdater quotaUpdater) {
        // Same doubling as the database quota: needing 2 MB of app cache grants 4 MB.
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissionsCallback geolocationPermissionsCallback) {
        // Callback and origin are kept so grantGeolocationPermission can grant access once the
        // runtime location permission comes back.
        geoPermissionsCallback = geolocationPermissionsCallback;
        geoPermissionCallbackOrigin = origin;
        // mContext is cast to Activity here; if it is finishing no dialog appears and the callback
        // is not answered by this method.
        if (!((Activity) mContext).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getResources().getString(
                    R.string.location_title));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {

                        // Without the runtime location permission, the request goes out through
                        // MainActivity with request code 131, which requires mContext to be that
                        // activity.
                        if (ContextCompat.checkSelfPermission(
                                mContext,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // 进行授权
                            ActivityCompat.requestPermissions(
                                    (MainActivity) mContext,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    131);
                            // The geolocation callback stays unanswered here; it is answered later
                            // through grantGeolocationPermission.
                            return;
                        } else {
                            // Allows the origin for this request only (retain is false), so the
                            // page is asked again next time.
                            geolocationPermissionsCallback.invoke(origin, true,
                                    false);
                        }
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        // Denies the origin without remembering the choice.
                        geolocationPermissionsCallback.invoke(origin, false,
                                false);
                    }
                }
            };

            builder.setPositiveButton(
                    mContext.getResources().getString(R.string.location_sure),
                    listener);

            builder.setNegativeButton(
                    mContext.getResources().getString(R.string.location_cancel),
                    listener);

            builder.show();
        }
        // The dialog is asynchronous, so super runs right after show() and before the user picks a
        // button.
        super.onGeolocationPermissionsShowPrompt(origin, geolocationPermissionsCallback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    /**
     * Called once the location permission result arrives; it grants the stored origin with retain
     * set to true so the engine remembers it, and does nothing when no prompt has been stored.
     */
    public void grantGeolocationPermission() {
        if (geoPermissionsCallback != null
                && !TextUtils.isEmpty(geoPermissionCallbackOrigin)) {
            geoPermissionsCallback.invoke(geoPermissionCallbackOrigin, true,
                    true);
        }
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {// 全屏播放按钮的回调接口
        // Forwards to the three-argument overload, passing the orientation stored from the last
        // fullscreen session.
        this.onShowCustomView(view, mOriginalOrientation, callback);

        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 IX5WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is dismissed at once through its own
        // callback.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // On SDK levels below Honeycomb nothing is shown and no state changes.
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            mFullscreenContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            // The current orientation is saved before landscape is forced, so onHideCustomView can
            // put it back.
            mOriginalOrientation = ((Activity) mContext).getRequestedOrientation();
            ((ViewGroup) mBrowser.getParent()).setVisibility(android.view.View.INVISIBLE);
            mFullscreenContainer.setVisibility(android.view.View.VISIBLE);
            ((Activity) mContext).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); // 隐藏状态栏
            ((Activity) mContext)
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        }

    }

    @Override
    public void onHideCustomView() {
        ((ViewGroup) mBrowser.getParent()).setVisibility(android.view.View.VISIBLE);
        if (mCustomView == null) {
            return;
        }
        // Teardown undoes onShowCustomView: detach the view, clear the guard field, hide the
        // container, then tell the engine.
        mCustomView.setVisibility(android.view.View.GONE);
        mFullscreenContainer.removeView(mCustomView);
        mCustomView = null;
        mFullscreenContainer.setVisibility(android.view.View.GONE);
        // Any exception from the engine callback is swallowed so the orientation and fullscreen
        // flag below are still restored.
        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (Exception e) {
        }
        ((Activity) mContext)
                .setRequestedOrientation(mOriginalOrientation);
        ((Activity) mContext).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // 显示状态栏
    }

    public void setVideoFullView(FrameLayout fullview) {
        // A null argument is ignored and the previous container stays in use.
        if (fullview != null) {
            mFullscreenContainer = fullview;
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "*/*");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType) {
        // An empty capture string makes the three-argument version look for a capture parameter
        // inside acceptType.
        openFileChooser(uploadMsg, acceptType, "");
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // While a single-Uri upload is pending, a new request returns at once and its callback is
        // never answered.
        if (mBrowser.mUploadMessage != null) {
            return;
        }
        mBrowser.mUploadMessage = uploadMsg;
        String[] acceptTypes = acceptType.split(";");
        String mimeType = acceptTypes[0];
        // A non-empty capture argument wins over any capture parameter inside acceptType, because
        // the loop below runs only while the mode is still "filesystem".
        String captureMode = (capture.length() > 0) ? capture : "filesystem";
        if (captureMode.equals("filesystem")) {
            for (String acceptedType : acceptTypes) {
                String[] keyValue = acceptedType.split("=");
                if (keyValue.length == 2 && "capture".equals(keyValue[0])) {
                    captureMode = keyValue[1];
                }
            }
        }
        mCameraFilePath = null;
        if (mimeType.equals("image/*")) {
            if (captureMode.equals("camera")) {
                startActivity(WebViewUtils.createCameraIntent(mContext, mBrowser), 0);
            } else {
                Intent chooser = WebViewUtils.createChooserIntent(WebViewUtils.createCameraIntent(mContext, mBrowser));
                chooser.putExtra(Intent.EXTRA_INTENT, WebViewUtils.createOpenableIntent("image/*"));
                startActivity(chooser, 0);
            }
            return;
        }
        if (mimeType.equals("video/*")) {
            if (captureMode.equals("camcorder")) {
                startActivity(WebViewUtils.createCamcorderIntent(), 0);
            } else {
                Intent chooser = WebViewUtils.createChooserIntent(WebViewUtils.createCamcorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, WebViewUtils.createOpenableIntent("video/*"));
                startActivity(chooser, 0);
            }
            return;
        }
        // Audio does the same with the sound recorder, which is launched directly only for
        // "microphone".
        if (mimeType.equals("audio/*")) {
            if (captureMode.equals("microphone")) {
                startActivity(WebViewUtils.createSoundRecorderIntent(), 0);
            } else {
                Intent chooser = WebViewUtils.createChooserIntent(WebViewUtils.createSoundRecorderIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, WebViewUtils.createOpenableIntent("audio/*"));
                startActivity(chooser, 0);
            }
            return;
        }
        startActivity(WebViewUtils.createDefaultOpenableIntent(mContext, mBrowser), 0);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        // Without the permissions checked here the callback gets null at once; returning true
        // still tells the engine this client handled the request.
        if (!PermissionUtils.checkPermissions((Activity) mContext, 1240, 124)) {
            filePathCallback.onReceiveValue(null);
            return true;
        }

        // Mode 1 only stores the callback and posts a string event naming single or multiple
        // upload; the subscriber is left to answer through uploadImage or cancelUpload. This mode
        // replaces any pending callback without checking it.
        if (AppConfig.getInstance(mContext).fileChooserMode == 1) {
            mBrowser.mUploadCallback = filePathCallback;
            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                isMultipleUpload = true;
                EventBus.getDefault().post("upload_file_multiple");
            } else {
                isMultipleUpload = false;
                EventBus.getDefault().post("upload_file_single");
            }
        } else if (AppConfig.getInstance(mContext).fileChooserMode == 0) {
            // Mode 0 ignores a new request while a Uri[] callback is pending; the new callback is
            // never answered.
            if (mBrowser.mUploadCallback != null) {
                return true;
            }
            mBrowser.mUploadCallback = filePathCallback;
            String acceptType = fileChooserParams.getAcceptTypes()[0];
            // captureMode is fixed to "filesystem", so in each branch below isCaptureEnabled()
            // decides between capturing and picking; every launch uses flag 1.
            String captureMode = "filesystem";
            mCameraFilePath = null;
            if (acceptType.equals("image/*")) {
                if (captureMode.equals("camera")) {
                    startActivity(WebViewUtils.createCameraIntent(mContext, mBrowser), 1);
                } else {
                    if (fileChooserParams.isCaptureEnabled()) {
                        startActivity(WebViewUtils.createCameraIntent(mContext, mBrowser), 1);
                    } else {
                        startActivity(WebViewUtils.createOpenableIntent("image/*"), 1);
                    }
                }
                return true;
            }
            if (acceptType.equals("video/*")) {
                if (captureMode.equals("camcorder")) {
                    startActivity(WebViewUtils.createCamcorderIntent(), 1);
                } else {
                    if (fileChooserParams.isCaptureEnabled()) {
                        startActivity(WebViewUtils.createCamcorderIntent(), 1);
                    } else {
                        startActivity(WebViewUtils.createAlbumIntent(), 1);
                    }
                }
                return true;
            }
            if (acceptType.equals("audio/*")) {
                if (captureMode.equals("microphone")) {
                    startActivity(WebViewUtils.createSoundRecorderIntent(), 1);
                } else {
                    if (fileChooserParams.isCaptureEnabled()) {
                        startActivity(WebViewUtils.createSoundRecorderIntent(), 1);
                    } else {
                        startActivity(WebViewUtils.createOpenableIntent("audio/*"), 1);
                    }
                }
                return true;
            }
            // Accept types outside image, video and audio get the default openable intent.
            startActivity(WebViewUtils.createDefaultOpenableIntent(mContext, mBrowser), 1);
        }
        return true;
    }

    /**
     * Launches the intent through mBrowser.activityResult and handles its result: flag 0 answers
     * the single-Uri mUploadMessage, flag 1 answers the Uri[] mUploadCallback, and both clear the
     * callback so the next request is accepted.
     */
    private void startActivity(Intent intent, final int flag) {
        mBrowser.activityResult.start(intent, new ActivityResult.ActivityResultListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void run(int resultCode, Intent resultIntent) {
                if (flag == 0) {
                    if (mBrowser.mUploadMessage != null) {
                        // The intent's data counts as a result only when the activity returned
                        // RESULT_OK together with an intent.
                        Uri result = (resultIntent == null || resultCode != Activity.RESULT_OK)
                                ? null
                                : resultIntent.getData();
                        // RESULT_OK with no intent is read as a camera capture written to
                        // mCameraFilePath; if that file exists its file Uri becomes the result,
                        // and a media scan broadcast is sent for it.
                        if (result == null && resultIntent == null && resultCode == Activity.RESULT_OK) {
                            File cameraFile = new File(mCameraFilePath);
                            if (cameraFile.exists()) {
                                result = Uri.fromFile(cameraFile);
                                ((Activity) mContext).sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                            }
                        }
                        // Answered even with null, so the page sees a cancelled pick, then cleared
                        // so openFileChooser accepts the next request.
                        mBrowser.mUploadMessage.onReceiveValue(result);
                        mBrowser.mUploadMessage = null;
                    }
                } else if (flag == 1) {
                    if (mBrowser.mUploadCallback != null) {
                        Uri result = (resultIntent == null || resultCode != Activity.RESULT_OK) ? null
                                : resultIntent.getData();
                        // This fallback runs whenever result is null, so a non-null cameraUri is
                        // also used after a result that is not RESULT_OK.
                        if (result == null) {
                            result = cameraUri;
                        }
                        if (result == null) {
                            mBrowser.mUploadCallback.onReceiveValue(null);
                            mBrowser.mUploadCallback = null;
                        } else {
                            // The Uri is turned into a filesystem path; an empty path or one
                            // AppUtils rejects answers the page with null and ends the upload.
                            String filePath = CacheDirUtils.getPathFromUri(mContext, result);
                            if (TextUtils.isEmpty(filePath) || !AppUtils.isValidFile(filePath)) {
                                mBrowser.mUploadCallback.onReceiveValue(null);
                                mBrowser.mUploadCallback = null;
                                return;
                            }
                            Uri uri;
                            // Files with no image type are sent as plain file Uris and never
                            // watermarked.
                            if (TextUtils.isEmpty(AppUtils.getImageType(filePath))) { //非图片类型文件，不需要水印
                                uri = Uri.fromFile(new File(filePath));
                            } else {
                                // With watermarks on, FileOpenUtils writes a watermarked copy and
                                // that copy's Uri is sent instead of the original.
                                if (AppConfig.getInstance(mContext).watermarkEnabled) { //是否添加水印
                                    File file = FileOpenUtils.addWatermark(mContext, AppConfig.getInstance(mContext).watermark, filePath);
                                    uri = AppUtils.getFileUri(mContext, file.getAbsolutePath(), true);
                                } else { //不添加水印
                                    // With watermarks off, the decoded bitmap is inserted into the
                                    // MediaStore image collection and the page receives the Uri
                                    // string returned by that insert.
                                    Bitmap bitmap = FileOpenUtils.decodeBitmap(filePath);
                                    uri = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                                            bitmap, null, null));
                                }
                            }
                            // This path always answers with a one-element array, even though the
                            // callback type can carry several Uris.
                            Uri[] uris = new Uri[1];
                            uris[0] = uri;
                            mBrowser.mUploadCallback.onReceiveValue(uris);
                            mBrowser.mUploadCallback = null;
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message,
                             final JsResult jsResult) {
        // The alert is shown only while the activity is not finishing; OK confirms, and both the
        // Cancel button and dismissing the dialog cancel the JsResult.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(webView.getContext())
                    .setPositiveButton(mContext.getResources().getString(R.string.alert_sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.confirm();
                        }
                    })
                    .setNegativeButton(mContext.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            }).setMessage(message).show();
        }

        // Returning true tells the engine this client handles the alert, so its own dialog is not
        // shown.
        return true;

    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
        // Same dialog as onJsAlert; OK makes the page's confirm() return true, while Cancel or
        // dismissal makes it return false.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(webView.getContext())
                    .setPositiveButton(mContext.getResources().getString(R.string.alert_sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.confirm();
                        }
                    })
                    .setNegativeButton(mContext.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            jsResult.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            }).setMessage(message).show();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        // Prompts are left to the engine's default handling.
        return super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
    }


    /**
     * Answers any pending upload of either kind with null and clears it, so both upload paths
     * accept new requests again.
     */
    public void cancelUpload() {
        if (mBrowser.mUploadCallback != null) {
            mBrowser.mUploadCallback.onReceiveValue(null);
            mBrowser.mUploadCallback = null;
        }
        if (mBrowser.mUploadMessage != null) {
            mBrowser.mUploadMessage.onReceiveValue(null);
            mBrowser.mUploadMessage = null;
        }
    }

    /**
     * Passes the given array, which may hold several Uris in multiple mode, to the pending Uri[]
     * callback; it does nothing when none is pending and leaves the single-Uri callback alone.
     */
    public void uploadImage(Uri[] uris) {
        if (mBrowser.mUploadCallback != null) {
            mBrowser.mUploadCallback.onReceiveValue(uris);
            mBrowser.mUploadCallback = null;
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        // Progress reaches the listener only when one is set; the view is cast to X5Browser, so
        // this client expects to be attached to that type.
        if (x5ChromeClientListener != null) {
            x5ChromeClientListener.pageProgressListener((X5Browser) view, newProgress);
        }
    }


}
