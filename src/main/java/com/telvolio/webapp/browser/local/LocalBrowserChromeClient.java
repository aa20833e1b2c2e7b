/*
 * Connects a LocalBrowser's web page to the hosting Android activity: it answers page permission
 * prompts, shows fullscreen video, collects files for uploads, shows JavaScript alert and confirm
 * dialogs, and forwards load progress. Audio and location prompts that need a system permission
 * are stored here and finished later through grantAudioPermission or grantGeolocationPermission.
 * Pending upload callbacks live on the browser as mUploadCallback and mUploadMessage, not in this
 * class. Depending on AppConfig.fileChooserMode, a chooser request is either posted as an EventBus
 * string and finished through uploadImage or cancelUpload, or handled here by launching a picker
 * through the browser's activityResult. The context is cast to Activity, and for permission
 * requests to MainActivity, so the browser must live in such an activity.
 */
package com.telvolio.webapp.browser.local;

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
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.ActivityResult;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.LocalChromeClientListener;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.CacheDirUtils;
import com.telvolio.webapp.utils.FileOpenUtils;
import com.telvolio.webapp.utils.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Arrays;

/**
 * Both constructors take the context from the browser, so the casts to Activity and MainActivity
 * below depend on the browser having been created with that activity as its context.
 */
public class LocalBrowserChromeClient extends WebChromeClient {

    private static final String TAG = "browserchromeclient";
    /**
     * Used as the fallback Uri in the upload result handler when the picker returns no data.
     */
    public Uri cameraUri;
    /**
     * Cleared before each traditional-mode chooser launch; the legacy result branch reads it as
     * the path of a photo taken by the camera.
     */
    public String mCameraFilePath;
    private ValueCallback<Uri> mUploadMessage;
    private final LocalBrowser mBrowser;
    private final Context mContext;
    /**
     * Optional; when set, it receives every progress update of the page.
     */
    private LocalChromeClientListener localChromeClientListener;

    //全屏时视频加载view
    private View mCustomView = null;
    /**
     * Must be set, through the two-argument constructor or setVideoFullView, before a page enters
     * fullscreen, because onShowCustomView adds the view to it directly.
     */
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Holds the activity's orientation from before fullscreen so onHideCustomView can restore it
     * after landscape was forced.
     */
    private int mOriginalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public LocalBrowserChromeClient(LocalBrowser browser) {
        mBrowser = browser;
        mContext = browser.getContext();
    }

    public LocalBrowserChromeClient(LocalBrowser browser, FrameLayout mFullscreenContainer) {
        mBrowser = browser;
        mContext = browser.getContext();
        this.mFullscreenContainer = mFullscreenContainer;
    }

    public void setLocalChromeClientListener(LocalChromeClientListener localChromeClientListener) {
        this.localChromeClientListener = localChromeClientListener;
    }

    /**
     * Only the most recent request is kept, so a newer request replaces an earlier one that was
     * still waiting for RECORD_AUDIO.
     */
    private PermissionRequest permissionRequest;//权限请求

    /**
     * 支持js权限的获取
     * 目前只处理录音
     */
    @Override
    public void onPermissionRequest(PermissionRequest permissionRequest) {
        // The request is stored, but only RESOURCE_AUDIO_CAPTURE is granted; a request without it
        // is denied. If RECORD_AUDIO is not yet held, the system permission is requested with code
        // 0 and MainActivity grants the stored request through grantAudioPermission once it is
        // held. mContext must be a MainActivity or the cast throws.
        this.permissionRequest = permissionRequest;
        String[] resources = permissionRequest.getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String resource : resources) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions((MainActivity) mContext,
                                new String[] {Manifest.permission.RECORD_AUDIO}, 0);
                        } else {
                            this.permissionRequest.grant(
                                new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        }
                        break;
                    default:
                        break;
                }
            }
            // Example: resources [VIDEO_CAPTURE] pass through the loop untouched and the request
            // is denied; resources [AUDIO_CAPTURE, VIDEO_CAPTURE] grant audio only and are not
            // denied.
            if (!Arrays.asList(resources).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                this.permissionRequest.deny();
            }
        }
    }

    /**
     * Meant to be called once RECORD_AUDIO has been granted; it grants audio capture on the stored
     * request and does nothing when no request was stored.
     */
    public void grantAudioPermission() {
        if (permissionRequest != null) {
            permissionRequest.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
        long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Raises the quota to twice the estimated size, so an estimate of 5 MB gives 10 MB.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    @Override
    public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
        // Same doubling for the application cache: needing 2 MB sets the quota to 4 MB.
        quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    /**
     * Origin and callback of the latest location prompt, kept for grantGeolocationPermission.
     */
    private GeolocationPermissions.Callback geoPermissionsCallback;
    private String geoPermissionCallbackOrigin;

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
        final GeolocationPermissions.Callback callback) {

        // Stored so grantGeolocationPermission can grant the origin once ACCESS_FINE_LOCATION is
        // granted under request code 131. In that branch the positive button does not invoke the
        // callback itself.
        geoPermissionsCallback = callback;
        geoPermissionCallbackOrigin = origin;

        // When the activity is finishing, no dialog is shown and the callback is not answered
        // here.
        if (!((Activity) mContext).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getResources().getString(R.string.location_title));
            final android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {

                        if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions((MainActivity) mContext,
                                new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                131);
                        } else {
                            // Allows the origin and asks the WebView to retain the decision.
                            callback.invoke(origin, true, true);
                        }
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        // Denies without retaining, so a later request from the page prompts
                        // again.
                        callback.invoke(origin, false, false);
                    }
                }
            };
            builder.setPositiveButton(mContext.getResources().getString(R.string.location_sure),
                listener);
            builder.setNegativeButton(mContext.getResources().getString(R.string.location_cancel),
                listener);
            builder.show();
        }
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    /**
     * Called once location permission is granted; it needs both a stored callback and a non-empty
     * origin, and grants with retention.
     */
    public void grantGeolocationPermission() {
        if (geoPermissionsCallback != null && !TextUtils.isEmpty(geoPermissionCallbackOrigin)) {
            geoPermissionsCallback.invoke(geoPermissionCallbackOrigin, true, true);
        }
    }

    /**
     * Set each time a chooser event is posted, so whoever handles the event can ask whether one
     * Uri or several are expected.
     */
    private boolean isMultipleUpload = false;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Passes the orientation saved at the last fullscreen, portrait before any. The three-argument
        // overload does not read it.
        this.onShowCustomView(view, mOriginalOrientation, callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,

        WebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view is shown at a time; a second one is refused by reporting it
        // hidden at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();//如果当前已经全屏
            return;
        }

        // Below Honeycomb the method returns without showing the view or calling back.
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            if (videoFullScreenCallback != null) videoFullScreenCallback.onShowFull();
            mFullscreenContainer.addView(view);//添加全屏容器
            mCustomView = view;
            mCustomViewCallback = callback;//退出全屏时的回调
            // Saved before landscape is forced, so onHideCustomView restores the activity's own
            // orientation.
            mOriginalOrientation = ((Activity) mContext).getRequestedOrientation();
            ((ViewGroup) mBrowser.getParent()).setVisibility(View.INVISIBLE);
            // The browser's parent is hidden and the container shown in its place, so the video
            // fills the screen.
            mFullscreenContainer.setVisibility(View.VISIBLE);
            ((Activity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((Activity) mContext).setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onHideCustomView() {
        // The listener is notified and the browser's parent shown again even when no custom view
        // is present; the rest runs only while one is shown.
        if (videoFullScreenCallback != null) videoFullScreenCallback.onHideFull();
        ((ViewGroup) mBrowser.getParent()).setVisibility(View.VISIBLE);
        if (mCustomView == null) return;
        mCustomView.setVisibility(View.GONE);
        mFullscreenContainer.removeView(mCustomView);//移除全屏视图

        mCustomView = null;
        mFullscreenContainer.setVisibility(View.GONE);
        // Exceptions from the WebView's callback are caught; in that case the listener gets
        // onHideFull a second time.
        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (Exception e) {
            if (videoFullScreenCallback != null) videoFullScreenCallback.onHideFull();
        }
        ((Activity) mContext).setRequestedOrientation(mOriginalOrientation);
        //取消状态栏隐藏
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only error-level messages starting with that prefix raise a short toast; every message
        // still goes on to the default handling.
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
            && consoleMessage.message().startsWith("Uncaught TypeError: BSL.")) {
            Toast.makeText(mContext, "您调用的js方法不存在!", Toast.LENGTH_SHORT).show();
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * A null container is ignored, keeping the one already set.
     */
    public void setVideoFullView(FrameLayout videoFullView) {
        if (videoFullView != null) {
            mFullscreenContainer = videoFullView;
        }
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        openFileChooser(valueCallback, acceptType, "");
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooser(valueCallback, "*/*");
    }

    public boolean isMultipleUpload() {
        return isMultipleUpload;
    }

    //fileChooserMode: 1 通过事件交给页面处理  0 传统模式
    @SuppressLint("NewApi")
    @Override
    public boolean onShowFileChooser(WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams) {

        // When the permission check fails, the page gets null at once, so its chooser completes
        // empty and can be opened again.
        if (!PermissionUtils.checkPermissions((Activity) mContext, 1240, 124)) {
            filePathCallback.onReceiveValue(null);
            return true;
        }
        // Event mode: the callback is parked on the browser and a string event is posted; the
        // receiver must end it through uploadImage or cancelUpload.
        if (AppConfig.getInstance(mContext).fileChooserMode == 1) {
            mBrowser.mUploadCallback = filePathCallback;
            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                isMultipleUpload = true;
                EventBus.getDefault().post("upload_file_multiple");
            } else {
                isMultipleUpload = false;
                EventBus.getDefault().post("upload_file_single");
            }
        } else if (AppConfig.getInstance(mContext).fileChooserMode == 0) {//传统模式
            // While an earlier callback is still pending, this request is answered with true and
            // its callback is not stored.
            if (null != mBrowser.mUploadCallback) return true;
            mBrowser.mUploadCallback = filePathCallback;
            final String[] acceptTypes = fileChooserParams.getAcceptTypes();
            mCameraFilePath = null;
            if (acceptTypes[0].equals("image/*")) {
                if ("filesystem".equals("camera")) {
                    startActivity(WebViewUtils.createCameraIntent(mContext, mBrowser), 1);
                    return true;
                }
                if (fileChooserParams.isCaptureEnabled()) {
                    startActivity(WebViewUtils.createCameraIntent(mContext, mBrowser), 1);
                } else {
                    startActivity(WebViewUtils.createOpenableIntent("image/*"), 1);
                }
                return true;
            } else if (acceptTypes[0].equals("video/*")) {
                if ("filesystem".equals("camcorder")) {
                    startActivity(WebViewUtils.createCamcorderIntent(), 1);
                    return true;
                }
                if (fileChooserParams.isCaptureEnabled()) {
                    startActivity(WebViewUtils.createCamcorderIntent(), 1);
                } else {
                    startActivity(WebViewUtils.createAlbumIntent(), 1);
                }
                return true;
            } else if (acceptTypes[0].equals("audio/*")) {
                if ("filesystem".equals("microphone")) {
                    startActivity(WebViewUtils.createSoundRecorderIntent(), 1);
                    return true;
                }
                if (fileChooserParams.isCaptureEnabled()) {
                    startActivity(WebViewUtils.createSoundRecorderIntent(), 1);
                } else {
                    startActivity(WebViewUtils.createOpenableIntent("audio/*"), 1);
                }
                return true;
            } else {
                // Types other than image, video or audio use the default openable intent, built
                // with the context and browser.
                startActivity(WebViewUtils.createDefaultOpenableIntent(mContext, mBrowser), 1);
            }
        }
        // True tells the WebView that the callback will be answered by this client.
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView webView, String url, String message,
        JsResult jsResult) {
        return super.onJsBeforeUnload(webView, url, message, jsResult);
    }

    /**
     * Always reports a single-file upload by event, whatever fileChooserMode is. acceptType and capture
     * are not used.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
        String capture) {
        // Stored on the browser, where the result handler, uploadImage and cancelUpload read and
        // clear it.
        mBrowser.mUploadMessage = valueCallback;
        isMultipleUpload = false;
        EventBus.getDefault().post("upload_file_single");
    }

    /**
     * The flag chooses how the result is delivered: 0 answers the single-Uri callback
     * mUploadMessage, and 1 answers the Uri[] callback mUploadCallback. Any other flag ignores the
     * result.
     */
    private void startActivity(Intent intent, final int flag) {
        mBrowser.activityResult.start(intent, new ActivityResult.ActivityResultListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void run(int resultCode, Intent data) {
                switch (flag) {
                    case 0:
                        if (mBrowser.mUploadMessage == null) return;
                        // A Uri is taken only from a successful result that carries data.
                        Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
                        // A camera app can return RESULT_OK with no intent; if the file at
                        // mCameraFilePath exists, its file Uri becomes the result and a media scan
                        // broadcast makes it show up in the gallery.
                        if (result == null && data == null && resultCode == Activity.RESULT_OK) {
                            File cameraFile = new File(mCameraFilePath);
                            if (cameraFile.exists()) {
                                result = Uri.fromFile(cameraFile);
                                // 更新相册
                                ((Activity) mContext).sendBroadcast(
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                            }
                        }
                        // Clearing the callback after answering lets the next chooser request be
                        // stored.
                        mBrowser.mUploadMessage.onReceiveValue(result);
                        mBrowser.mUploadMessage = null;
                        break;
                    case 1:
                        if (null == mBrowser.mUploadCallback) return;
                        Uri resultSingle = null;
                        //data 选择本地图片路径，为空时使用拍照的 cameraUri
                        resultSingle = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();

                        // When the picker gives no Uri, cameraUri is used instead.
                        if (resultSingle == null) {
                            resultSingle = cameraUri;
                        }

                        // Cancelled with no cameraUri: the page gets null and the callback is
                        // cleared.
                        if (null == resultSingle) {
                            mBrowser.mUploadCallback.onReceiveValue(null);
                            mBrowser.mUploadCallback = null;
                            return;
                        }

                        // The Uri is turned into a file path; an empty path or a file that fails
                        // AppUtils.isValidFile is answered with null.
                        String realPath = CacheDirUtils.getPathFromUri(mContext, resultSingle);

                        if (TextUtils.isEmpty(realPath) || !AppUtils.isValidFile(realPath)) {
                            mBrowser.mUploadCallback.onReceiveValue(null);
                            mBrowser.mUploadCallback = null;
                            return;
                        }
                        //不是图片时直接使用文件路径
                        if (TextUtils.isEmpty(AppUtils.getImageType(realPath))) {
                            // Files that AppUtils does not report as images are passed on as a
                            // plain file Uri of the resolved path.
                            resultSingle = Uri.fromFile(new File(realPath));
                        } else {
                            // With compressUpload on, the image is recompressed at compressQuality
                            // into a new file, and the page gets that file's Uri instead of the
                            // original.
                            if (AppConfig.getInstance(mContext).compressUpload) {
                                File cacheFile = FileOpenUtils.compressImageFile(mContext,
                                    AppConfig.getInstance(mContext).compressQuality, realPath);
                                resultSingle = AppUtils.getFileUri(mContext,
                                    cacheFile.getAbsolutePath(), true);
                            } else {
                                // Without compression, the image is decoded and inserted into
                                // MediaStore, and the page gets the Uri of that inserted copy, not
                                // of the original file.
                                Bitmap bitmap = FileOpenUtils.decodeBitmap(realPath);
                                resultSingle = Uri.parse(
                                    MediaStore.Images.Media.insertImage(
                                        mContext.getContentResolver(),
                                        bitmap, null, null));
                            }
                        }

                        // This path yields exactly one file, so the array always has one element.
                        Uri[] results = new Uri[] {resultSingle};
                        mBrowser.mUploadCallback.onReceiveValue(results);
                        mBrowser.mUploadCallback = null;

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Both buttons resolve the JsResult. The OnCancelListener cancels it when the dialog is closed
     * another way (back, an outside tap). Returning true means the WebView shows no dialog of its
     * own.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog is skipped while the activity is finishing.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(view.getContext())
                .setPositiveButton(mContext.getResources().getString(R.string.alert_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                .setNegativeButton(mContext.getResources().getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();
        }
        return true;
    }

    /**
     * As in onJsAlert, closing the dialog without a button cancels the JsResult.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Same finishing check as in onJsAlert.
        if (!((Activity) mContext).isFinishing()) {
            new android.support.v7.app.AlertDialog.Builder(view.getContext())
                .setPositiveButton(mContext.getResources().getString(R.string.alert_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                .setNegativeButton(mContext.getResources().getString(R.string.alert_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
        JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onReceivedTitle(WebView webView,String title) {
        super.onReceivedTitle(webView, title);
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        // Progress reaches the listener after the default handling; the cast means this client
        // must only be set on LocalBrowser instances.
        super.onProgressChanged(webView, newProgress);

        if (localChromeClientListener != null) {
            localChromeClientListener.pageProgressListener((LocalBrowser) webView, newProgress);
        }
    }

    /**
     * Sends null to whichever callback matches the SDK level (the Uri[] callback on Lollipop and
     * later, the single-Uri one before that), then clears it so a new chooser request is accepted.
     */
    public void cancelUpload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBrowser.mUploadCallback != null) {
                mBrowser.mUploadCallback.onReceiveValue(null);
                mBrowser.mUploadCallback = null;
            }
        } else {
            if (mBrowser.mUploadMessage != null) {
                mBrowser.mUploadMessage.onReceiveValue(null);
                mBrowser.mUploadMessage = null;
            }
        }
    }

    /**
     * Requires a pending callback for the current SDK level and a non-empty array: Lollipop and
     * later receive every Uri, and older versions receive only the first.
     */
    public void uploadImage(Uri[] uris) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBrowser.mUploadCallback.onReceiveValue(uris);
            mBrowser.mUploadCallback = null;
        } else {
            mBrowser.mUploadMessage.onReceiveValue(uris[0]);
            mBrowser.mUploadMessage = null;
        }
    }

    /**
     * Optional; told when video enters and leaves fullscreen.
     */
    private VideoFullScreenCallback videoFullScreenCallback;

    public void setVideoFullScreenCallback(
        VideoFullScreenCallback videoFullScreenCallback) {
        this.videoFullScreenCallback = videoFullScreenCallback;
    }

    /**
     * onShowFull runs before the view is added to the container. onHideFull runs at the start of
     * every hide call, and again if the WebView's hidden callback throws.
     */
    public interface VideoFullScreenCallback {
        void onShowFull();

        void onHideFull();
    }
}
