/*
 * Static helpers with no state of their own: parsing of alpha and brightness text, colour and dp
 * maths, device, network, package and version queries, file and cache removal, clipboard, app
 * launch, screen brightness and audio volume. Most methods are thin wrappers over Android system
 * services and the package manager.
 */
package com.telvolio.webapp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.modes.PhoneInfoModel;

import java.io.File;
import java.util.Locale;

public class AppUtils {

    /** An alpha setting: an integer from 0 to 255. */
    public static boolean isValidValue(String value) {
        // isInteger runs first, so parseInt only sees up to nine digits; "256" and "-1" parse but
        // fail the range check.
        return isInteger(value) && isValidAlpha(Integer.parseInt(value));
    }

    public static boolean isInteger(String value) {
        // At most nine digits with an optional minus keeps every match within int range, so
        // "1234567890" is rejected rather than overflowing.
        return value != null && value.matches("-?\\d{1,9}");
    }

    public static boolean isNumber(String value) {
        // Accepts "5", "-5", "5.", "5.25" and ".5"; rejects "", "." and exponent forms such as
        // "1e3".
        return value != null && value.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /** Alpha 0..255 from a number: a decimal ("0.5") is a fraction of 255, an integer is taken as is. */
    public static int parseAlpha(String value) {
        // Any dot makes the value a fraction: "0.5" gives round(127.5) = 128 and "1.0" gives 255.
        // Text without a dot that is not an integer, such as "abc", gives -1.
        if (value.contains(".")) {
            return Math.round(Float.parseFloat(value) * 255);
        }
        return isInteger(value) ? Integer.parseInt(value) : -1;
    }

    public static boolean isValidAlpha(int alpha) {
        return alpha >= 0 && alpha <= 255;
    }

    public static int getColorWithAlpha(int color, int alpha) {
        // Keeps the low 24 RGB bits of color and puts the low 8 bits of alpha in the top byte;
        // e.g. 0xFF336699 with alpha 128 becomes 0x80336699.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** dark: dark status bar text (for a light bar). */
    public static void setStatusBarDark(Window window, boolean dark) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the light-status-bar bit changes; every other UI flag already set on the decor view
        // is kept.
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel; e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** 1 when a network is connected, else 0. */
    public static int getNetworkState(Context context) {
        // Any network type other than 0 counts as connected.
        return NetworkUtils.getNetworkType(context) == 0 ? 0 : 1;
    }

    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // A missing connection or the platform's unknown-SSID placeholder gives ""; a named
        // network comes back without the quotes the platform wraps around it.
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    public static void showToast(final Context context, final String msg) {
        // The toast is built inside MainThreadHandler.run with the application context, so the
        // queued work holds no activity reference.
        final Context app = context.getApplicationContext();
        MainThreadHandler.run(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Whether pages run in the system WebView (LocalBrowser) rather than X5Browser. */
    public static boolean isLocalBrowser(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        // Either setting being on gives true; both off gives false.
        return config.localBrowserOnly || config.localBrowserDefault;
    }

    /** A file Uri for the picked image, so it can be read by path; the uri itself when no path is found. */
    public static Uri getImageUri(Context context, Uri uri) {
        String path = CacheDirUtils.getPathFromUri(context, uri);
        return path == null ? uri : Uri.fromFile(new File(path));
    }

    /** A Uri for path; a shareable one goes through the app's FileProvider, as other apps can't open file Uris. */
    public static Uri getFileUri(Context context, String path, boolean shareable) {
        File file = new File(path);
        // The authority is the package name plus ".fileprovider", so the manifest provider must
        // use exactly that name and cover the file's path.
        return shareable ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
    }

    public static String getDeviceId(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            // no permission or not allowed on this release: fall back to the Android id
        }
        // An empty or missing id, including one lost to the caught exception, falls back to
        // ANDROID_ID, and "" is returned rather than null when both are missing.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is not expected to be missing, so the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Both class name and package must match, so a same-named service class from another
            // app does not count.
            if (service.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidFile(String path) {
        // Null, empty, a directory or a missing path all give false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** The lower-case extension when path names an image (jpg, jpeg, png, gif, bmp, webp), else "". */
    public static String getImageType(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased with the root locale so the result
        // does not depend on the device language; full-string matching means "a.tar.PNG" gives
        // "png", while "photo", "x.tiff" and "x.jpgx" give "".
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches("jpe?g|png|gif|bmp|webp") ? ext : "";
    }

    /** Last path segment of url, "" when it has none. */
    public static String getFileName(String url) {
        // Query and fragment are not part of the segment: ".../v/a.mp4?x=1" gives "a.mp4", while a
        // path ending in "/" or a null url gives "".
        String name = TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? "" : name;
    }

    public static boolean isApkFile(String name) {
        // Case-insensitive: "App.APK" gives true, null gives false.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    /** Deletes the app's data: cache, files, shared prefs, databases and WebView storage. */
    public static void clearAppData(Context context) {
        // Clearing through the editor also empties the in-memory prefs, which deleting the prefs
        // file below would not reach.
        PrefUtils.prefs(context).edit().clear().commit();
        // getExternalCacheDir can return null, in which case delete does nothing.
        delete(context.getExternalCacheDir(), false);
        File dataDir = context.getFilesDir().getParentFile();
        File[] children = dataDir == null ? null : dataDir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each top-level directory in the data dir is emptied but kept, since self is
                // false, and "lib" is skipped.
                if (!child.getName().equals("lib")) {
                    delete(child, false);
                }
            }
        }
    }

    /** Deletes what file holds and, when self, file itself. */
    public static void delete(File file, boolean self) {
        // Recurses depth first with self true for the children, so every nested file and dir is
        // removed; a null file does nothing, and the top level itself goes only when self is true.
        File[] children = file == null ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self && file != null) {
            file.delete();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever was on the clipboard, under the fixed label "text".
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        // Null or empty package names count as not installed without asking the package manager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // A package that is missing or has no launcher entry gives no intent, so nothing starts;
        // NEW_TASK lets a non-activity context start it.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Brightness 0..255 from a number string; -1 when it is not one. */
    private static int parseBrightness(String value) {
        if (!isNumber(value)) {
            return -1;
        }
        // Rounds, then clamps to 0..255: "300" gives 255, "-4" gives 0 and "127.6" gives 128.
        return Math.max(0, Math.min(255, Math.round(Float.parseFloat(value))));
    }

    /** Sets this window's brightness, value 0..255 like getBrightness. */
    public static void setWindowBrightness(Activity activity, String value) {
        int level = parseBrightness(value);
        if (level < 0) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The 0..255 level becomes the 0..1 fraction the window expects; e.g. 128 gives about
        // 0.502.
        lp.screenBrightness = level / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /** Sets the system brightness (manual mode), value 0..255; needs the write-settings grant. */
    public static void setSystemBrightness(Activity activity, String value) {
        int level = parseBrightness(value);
        if (level < 0) {
            return;
        }
        // Manual mode is set first, so automatic brightness does not override the value written
        // next.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
    }

    public static int getBrightness(Context context) {
        // Gives 0 when the setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public static long getFolderSize(File file) {
        // A null or missing path counts 0 bytes, and a directory that cannot be listed adds
        // nothing.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static int getRingVolume(Context context) {
        // The volume is the stream's current index on the device's own scale, not a percentage.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
    }

    public static int getMusicVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static PhoneInfoModel getPhoneInfo(Context context) {
        PhoneInfoModel model = new PhoneInfoModel();
        model.brand = Build.BRAND;
        model.model = Build.MODEL;
        model.manufacturer = Build.MANUFACTURER;
        model.release = Build.VERSION.RELEASE;
        model.sdk = Build.VERSION.SDK_INT;
        // getDeviceId gives "" instead of null, so deviceId is always set.
        model.deviceId = getDeviceId(context);
        return model;
    }
}
