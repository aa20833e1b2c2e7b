/*
 * Bridges EventBus commands to MainActivity. The string subscriber and the EventBusMessage
 * subscriber both run on the main thread and dispatch each event name to sharing, scanning,
 * navigation, file upload, location, downloads, a screenshot watcher, vibration or an image
 * viewer. MainActivity must call onCreateActivity before events arrive and onDestroy to
 * unregister. It forwards its activity and permission results here, and those methods return true
 * when they consumed the result. State kept between calls ties requests to their later answers:
 * the pending location callback and listener, the last download callback, the last screenshot URI
 * and the open image dialog.
 */
package com.telvolio.webapp.eventbus;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.fragment.TabFragment;
import com.telvolio.webapp.fragment.WebFragment;
import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.ShareItem;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.service.DownloadFileExcutorService;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.FileOpenUtils;
import com.telvolio.webapp.utils.PlatformUtils;
import com.telvolio.webapp.utils.ScreenshotUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Receives the app's EventBus events and carries them out on MainActivity. */
public class MainActivityHook {
    private static final int REQUEST_UPLOAD = 10150;
    private static final int REQUEST_LOCATION = 132;
    /**
     * Scale types for the image viewer, indexed by the showImages type; an out-of-range type falls
     * back to index 1, FIT_CENTER.
     */
    private static final ImageView.ScaleType[] SCALES = {ImageView.ScaleType.CENTER, ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.FIT_XY};

    private MainActivity activity;
    /**
     * locationCallback is the page function waiting for a position, null when none is pending;
     * downloadCallback belongs to the latest download; lastShot is the last screenshot URI sent,
     * used to drop repeats.
     */
    private String locationCallback, downloadCallback, lastShot;
    /**
     * locationOnce selects a single answer rather than continuous updates; locationAsked is true
     * only while this class's permission request is pending.
     */
    private boolean locationOnce, locationAsked;
    private LocationListener locationListener;
    private Dialog imageDialog;

    public void onCreateActivity(MainActivity activity) {
        this.activity = activity;
        // Registers only after activity is set, since every handler uses it.
        EventBus.getDefault().register(this);
    }

    /**
     * Stops location updates and the screenshot watcher and closes the image viewer, so no
     * listener or dialog outlives the activity.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        stopLocation();
        stopScreenshot();
        if (imageDialog != null) {
            imageDialog.dismiss();
            imageDialog = null;
        }
    }

    /**
     * Returns true when the result belonged to this class; false leaves it to the caller.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10128 && data != null) {
            // The picked image (kept by MainActivity) is read as a QR code in its 10129 step.
            activity.onActivityResult(10129, resultCode, data);
            return true;
        }
        // A 10128 result without data also ends up here and is not consumed.
        if (requestCode != REQUEST_UPLOAD) {
            return false;
        }
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multiple selection arrives as ClipData; a single pick comes only through getData,
            // which is used when the clip gave nothing.
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        // A cancel or empty result passes null, which cancels the page's pending file chooser
        // instead of leaving it waiting.
        finishUpload(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        return true;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores requests this class did not start, even with the same code, and clears the flag
        // before acting.
        if (requestCode != REQUEST_LOCATION || !locationAsked) {
            return false;
        }
        locationAsked = false;
        // An empty grantResults, as after an interrupted request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            answerLocation(error("permission denied"));
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // Event names not listed here are ignored.
        switch (event) {
            case "share":
                ShareItem item = new ShareItem();
                item.title = pageInfo(true);
                item.targetUrl = pageInfo(false);
                // A page with no title shares its URL as the title, and the title doubles as the
                // content.
                if (TextUtils.isEmpty(item.title)) {
                    item.title = item.targetUrl;
                }
                item.content = item.title;
                PlatformUtils.showShareBoard(activity, item, 0);
                break;
            case "qrzxing":
                PlatformUtils.scanQrCode(activity, null);
                break;
            case "clearCache":
                PlatformUtils.clearCache(activity, activity.getWebFragment().getBrowser(), 0);
                break;
            case "goForward":
            case "goBack":
            case "reload":
                navigate(event);
                break;
            case "upload_file_single":
            case "upload_file_multiple":
                // Picks images only; EXTRA_ALLOW_MULTIPLE is true just for the multiple variant.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, "upload_file_multiple".equals(event));
                try {
                    activity.startActivityForResult(intent, REQUEST_UPLOAD);
                } catch (ActivityNotFoundException e) {
                    // With no picker app, the upload is cancelled at once.
                    finishUpload(null);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage msg) {
        // Messages without an event name are dropped.
        if (msg.event == null) {
            return;
        }
        switch (msg.event) {
            case "shareImage":
                share((ShareItem) msg.getObject());
                break;
            case "shareCutImage":
                shareCutImage(str(msg.getMapData(), "data"));
                break;
            case "get_location":
                // A new request replaces any earlier one, and the earlier callback gets no answer.
                stopLocation();
                locationCallback = (String) msg.getObject();
                // arg 0 asks for one position; any other value asks for continuous updates.
                locationOnce = msg.arg == 0;
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocation();
                } else {
                    // Continues in onRequestPermissionsResult once the user answers.
                    locationAsked = true;
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                }
                break;
            case "get_location_cancel":
                stopLocation();
                // Answers the callback carried by this message, since stopLocation has already
                // cleared the stored one.
                PlatformUtils.callJs(activity, (String) msg.getObject(), "{\"cancel\":true}");
                break;
            case "download_file":
            case "download_file_path":
                download(msg.getMapData());
                break;
            case "js_download":
                JsonObject result = new JsonObject();
                // For example, arg 1 and path a.pdf give {"result":1,"path":"a.pdf"}, sent to the
                // callback saved by download().
                result.addProperty("result", msg.arg);
                result.addProperty("path", (String) msg.getObject());
                PlatformUtils.callJs(activity, downloadCallback, result.toString());
                Object file = msg.getMapData() == null ? null : msg.getMapData().get("file");
                // The downloaded file is opened directly unless it is an APK.
                if (file instanceof File && !AppUtils.isApkFile(((File) file).getName())) {
                    FileOpenUtils.openFile(activity, ((File) file).getAbsolutePath());
                }
                break;
            case "showImages":
                // Titles come from getArgs, URLs from the object and the scale index from arg.
                showImages(msg.getArgs(), (List<String>) msg.getObject(), msg.arg);
                break;
            case "screenshort":
                // Always stops the current watcher first, so an arg other than 1 only turns it off
                // and repeated starts never stack observers.
                stopScreenshot();
                if (msg.arg == 1) {
                    startScreenshot((String) msg.getObject());
                }
                break;
            case "vibrator":
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                // Does nothing on devices without a vibrator.
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(500);
                }
                break;
            case "new_fragment":
                try {
                    // The payload must be a JSON object with a url field; any RuntimeException,
                    // from bad JSON or from a current fragment that is not a TabFragment, shows
                    // the format toast.
                    JsonElement url = JsonParser.parseString((String) msg.getObject()).getAsJsonObject().get("url");
                    if (url != null && !TextUtils.isEmpty(url.getAsString())) {
                        ((TabFragment) activity.getCurrentFragment()).openWindow(url.getAsString());
                    }
                } catch (RuntimeException e) {
                    AppUtils.showToast(activity, "数据格式错误");
                }
                break;
            case "downloadAd":
                activity.downloadAd();
                break;
            case "checkUp":
                activity.checkUpdate();
                activity.requestPhoneStatePermission();
                break;
            case "clickAd":
                activity.adClickReport((Threeparty) msg.getObject());
                break;
        }
    }

    /**
     * Returns null for a null map or a missing key, otherwise the value's toString.
     */
    private static String str(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Builds {"error":message} with Gson, so the message is JSON-escaped.
     */
    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }

    /**
     * Reads from whichever browser is active: true gives the page title, false its URL.
     */
    private String pageInfo(boolean title) {
        WebFragment web = activity.getWebFragment();
        if (AppUtils.isLocalBrowser(activity)) {
            LocalBrowser b = web.getLocalBrowser();
            return title ? b.getTitle() : b.getUrl();
        }
        X5Browser b = web.getX5Browser();
        return title ? b.getTitle() : b.getUrl();
    }

    private void navigate(String action) {
        WebFragment web = activity.getWebFragment();
        // Back goes through WebFragment for both browsers; forward and reload act on the active
        // browser directly. Nothing happens when there is no page to go to.
        if ("goBack".equals(action)) {
            if (web.canGoBack()) {
                web.goBack();
            }
        } else if (AppUtils.isLocalBrowser(activity)) {
            LocalBrowser b = web.getLocalBrowser();
            if ("reload".equals(action)) {
                b.reload();
            } else if (b.canGoForward()) {
                b.goForward();
            }
        } else {
            X5Browser b = web.getX5Browser();
            if ("reload".equals(action)) {
                b.reload();
            } else if (b.canGoForward()) {
                b.goForward();
            }
        }
    }

    /**
     * null cancels the page's pending chooser; otherwise the URIs are delivered. Either way the
     * call goes to the chrome client of the active browser.
     */
    private void finishUpload(Uri[] uris) {
        WebFragment web = activity.getWebFragment();
        if (AppUtils.isLocalBrowser(activity)) {
            if (uris == null) {
                web.getLocalBrowser().getLocalBrowserChromeClient().cancelUpload();
            } else {
                web.getLocalBrowser().getLocalBrowserChromeClient().uploadImage(uris);
            }
        } else if (uris == null) {
            web.getX5Browser().getX5BrowserChromeClient().cancelUpload();
        } else {
            web.getX5Browser().getX5BrowserChromeClient().uploadImage(uris);
        }
    }

    private void share(ShareItem item) {
        // The platform name is matched case-insensitively against each SHARE_MEDIA constant's
        // toString. The first match shares directly, and an empty or unknown name opens the share
        // board instead.
        if (!TextUtils.isEmpty(item.platform)) {
            for (SHARE_MEDIA p : SHARE_MEDIA.values()) {
                if (p.toString().equalsIgnoreCase(item.platform)) {
                    ShareHelper.getInstance(activity).share(p, item.title, item.content, item.targetUrl, item.imageurl, 1, item.callbackMethod);
                    return;
                }
            }
        }
        PlatformUtils.showShareBoard(activity, item, 1);
    }

    private void shareCutImage(String platform) {
        View view = activity.getWebFragment().getBrowser();
        // A zero width or height means the browser is not laid out, so there is nothing to
        // capture.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            AppUtils.showToast(activity, "截图失败");
            return;
        }
        // ARGB_8888 takes 4 bytes per pixel: a 1080 x 1920 view needs 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The file name is fixed, so each capture overwrites the previous one.
        File file = new File(activity.getCacheDir(), "cut_image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            AppUtils.showToast(activity, "截图失败");
            return;
        } finally {
            // Recycled in finally whether or not compress succeeded, since only the PNG file is
            // shared.
            bitmap.recycle();
        }
        ShareItem item = new ShareItem();
        // Only the platform and the image path are set; share() then picks the platform or the
        // board.
        item.platform = platform;
        item.imageurl = file.getAbsolutePath();
        share(item);
    }

    private void startLocation() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred, then network; with neither enabled, or no LocationManager, the request
        // fails with "location disabled".
        String provider = lm == null ? null : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            answerLocation(error("location disabled"));
            return;
        }
        try {
            Location last = lm.getLastKnownLocation(provider);
            // A one-shot request is answered from the last known fix when there is one, without
            // registering a listener.
            if (locationOnce && last != null) {
                answerLocation(position(last));
                return;
            }
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    String json = position(location);
                    // One-shot mode answers and stops on the first fix; continuous mode keeps
                    // sending each fix to the callback.
                    if (locationOnce) {
                        answerLocation(json);
                    } else {
                        PlatformUtils.callJs(activity, locationCallback, json);
                    }
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                    // A disabled provider ends the request in both modes.
                    answerLocation(error("location disabled"));
                }
            };
            // Updates every 2000 ms with no minimum distance, delivered on the main looper.
            lm.requestLocationUpdates(provider, 2000, 0, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Thrown by the location calls when the permission is missing.
            answerLocation(error("permission denied"));
        }
    }

    /**
     * For example, {"latitude":31.2,"longitude":121.5}.
     */
    private static String position(Location location) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", location.getLatitude());
        o.addProperty("longitude", location.getLongitude());
        return o.toString();
    }

    /** Answers the pending location callback once and stops listening. */
    private void answerLocation(String json) {
        // The callback is read before stopLocation, which clears it; reversing the two would
        // answer a null callback.
        String callback = locationCallback;
        stopLocation();
        PlatformUtils.callJs(activity, callback, json);
    }

    private void stopLocation() {
        if (locationListener != null) {
            ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            locationListener = null;
        }
        // Cleared even when there is no listener, so stopLocation always leaves no request
        // pending.
        locationCallback = null;
    }

    private void download(Map<?, ?> map) {
        String data = str(map, "data");
        if (TextUtils.isEmpty(data)) {
            return;
        }
        ArrayList<String> urls = new ArrayList<>();
        Intent intent = new Intent(activity, DownloadFileExcutorService.class);
        try {
            // data is either a JSON array of URLs or a single URL.
            if (data.trim().startsWith("[")) {
                urls.addAll(Arrays.asList(new Gson().fromJson(data, String[].class)));
            } else {
                urls.add(data.trim());
            }
            // type and selectOpen must be integers. A missing or non-numeric value throws
            // NumberFormatException, which, like a bad JSON array, shows the toast and starts
            // nothing.
            intent.putExtra("type", Integer.parseInt(str(map, "type")));
            intent.putExtra("select", Integer.parseInt(str(map, "selectOpen")));
        } catch (RuntimeException e) {
            AppUtils.showToast(activity, "数据格式错误");
            return;
        }
        // Saved only once the input is valid. Each download replaces it, so only the latest one
        // receives the js_download answer.
        downloadCallback = str(map, "callback");
        intent.putStringArrayListExtra("urls", urls);
        intent.putExtra("path", str(map, "path"));
        activity.startService(intent);
    }

    private void startScreenshot(final String callback) {
        // Stored on the activity, where stopScreenshot finds it again.
        activity.contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A null URI is reported as an empty string, and a URI equal to the last one sent
                // is skipped.
                String shot = uri == null ? "" : uri.toString();
                if (!shot.equals(lastShot)) {
                    lastShot = shot;
                    PlatformUtils.callJs(activity, callback, shot);
                }
            }
        };
        ScreenshotUtils.register(activity.getContentResolver(), activity.contentObserver);
        activity.screenshotStarted = true;
    }

    private void stopScreenshot() {
        if (activity.contentObserver != null) {
            ScreenshotUtils.unregister(activity.getContentResolver(), activity.contentObserver);
            activity.contentObserver = null;
        }
        activity.screenshotStarted = false;
        // Reset so the first shot of the next session is reported even if it repeats the last one.
        lastShot = null;
    }

    private void showImages(List<String> names, List<String> urls, int type) {
        // Null or empty URL lists open nothing.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        // Only one viewer is open at a time, so the previous one is closed first.
        if (imageDialog != null) {
            imageDialog.dismiss();
        }
        imageDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ViewPager pager = new ViewPager(activity);
        PagerTitleStrip strip = new PagerTitleStrip(activity);
        strip.setTextColor(Color.WHITE);
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP;
        // The title strip is a decor child of the pager, pinned to its top.
        pager.addView(strip, lp);
        pager.setAdapter(new ImagePager(names, urls, SCALES[type >= 0 && type < SCALES.length ? type : 1], imageDialog));
        imageDialog.setContentView(pager);
        imageDialog.show();
    }

    /** Pages of the image viewer: one ImageView per URL, titled by the matching name, a tap closes. */
    private static class ImagePager extends PagerAdapter {
        private final List<String> names, urls;
        private final ImageView.ScaleType scale;
        private final Dialog dialog;

        ImagePager(List<String> names, List<String> urls, ImageView.ScaleType scale, Dialog dialog) {
            this.names = names;
            this.urls = urls;
            this.scale = scale;
            this.dialog = dialog;
        }

        @Override
        public int getCount() {
            // The page count follows urls; names may be shorter or null.
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(container.getContext());
            iv.setScaleType(scale);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Glide loads the image asynchronously into the view.
            Glide.with(container.getContext()).load(urls.get(position)).into(iv);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages beyond the end of the names list get an empty title.
            return names != null && position < names.size() ? names.get(position) : "";
        }
    }
}
