package com.telvolio.webapp.config;

import android.content.Context;

import com.google.gson.Gson;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.uiconfig.TabLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** App settings, read once from the asset app_config.json. Colours used as int are ARGB ints. */
public class AppConfig {
    private static AppConfig instance;

    /**
     * Gson fills these public fields by their exact names; a key absent from the JSON leaves null,
     * 0 or false.
     */
    public String adDelaySeconds, adMode, backIcon, backMode, barAlpha, barAlpha2, cameraAction, dividerColor;
    public String drawerAnimType, drawerLockMode, iconResId, leftIcon, leftNavItem, navAlpha, navBarStyle, navHidden;
    public String navLineColor, pushType, qrCallback, qrResultMode, quitMode, shareIcon, shareNavItem, slideMode;
    public String splashMode, splashTime, suspensionPosition, tabAlpha, tabBarStyle, titleSize, watermark;
    public String wxPayKey, wxPayMerchantId, wxPaySecret;
    public String adServerUrl, filterIpUrl, clickReportUrl, updatePath;

    public int animationStyle, compressQuality, drawerBackgroundRes, fileChooserMode, splashAnimation, splashTimeout;
    public int navBackgroundColor, navColor, navColorDefault, statusBarColor, statusBarColorAlt, statusBarMode, titleColor;

    public boolean adEnabled, audioBackground, audioBackgroundEnabled, awakeOtherBrowserEnabled, backEnabled;
    public boolean bottomMenuEnabled, bottomTabControlEnabled, brightnessEnabled, cacheClearEnabled, compressUpload;
    public boolean contactsEnabled, copyrightEnabled, copyrightShow, deviceIdentifierEnabled, downloadEnabled;
    public boolean fingerprintEnabled, gpsEnabled, guideAlways, guideEnabled, jsEventsEnabled, leftMenuControlEnabled;
    public boolean leftMenuEnabled, localBrowserDefault, localBrowserOnly, mapNavigationEnabled, miniProgramEnabled;
    public boolean navBarHidden, navBarVisible, navEnabled, navigationBarEnabled, navigationLayoutControlEnabled;
    public boolean netStateEnabled, newWindowEnabled, openAppEnabled, payEnabled, permissionFlag, phoneInfoEnabled;
    public boolean pullRefreshEnabled, pushEnabled, qrScanEnabled, screenOrientationEnabled, screenshotEnabled;
    public boolean secondaryShareEnabled, shareEnabled, showGuideAfterAd, showSkipButton, stepCounterEnabled;
    public boolean suspensionEnabled, tabBarHidden, tabEnabled, tagPushEnabled, videoEnabled, watermarkEnabled;
    public boolean wifiSsidEnabled;

    public Guide guidePages;
    public TabLayout tabLayout;

    /**
     * Read from the JSON only to be copied into GlobalState while loading.
     */
    private Map<String, String> assetMap;
    private String copyrightText, copyrightUrl;

    /**
     * Gson skips transient fields, so these never come from the JSON and stay null until set at
     * runtime.
     */
    private transient String description, charset, deviceIdCallback, defaultTitle;
    /**
     * getImageUrls hands out this same mutable list, so callers change it in place.
     */
    private final transient List<String> imageUrls = new ArrayList<>();

    /**
     * synchronized keeps two concurrent first calls from parsing the file twice.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            // Uses the application context when there is one, falling back to the given context.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            try (Reader reader = new InputStreamReader(app.getAssets().open("app_config.json"), "UTF-8")) {
                AppConfig config = new Gson().fromJson(reader, AppConfig.class);
                // The app's label becomes the default title.
                config.defaultTitle = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
                if (config.assetMap != null) {
                    GlobalState.assetMap.putAll(config.assetMap);
                }
                GlobalState.copyrightText = config.copyrightText;
                GlobalState.copyrightUrl = config.copyrightUrl;
                // An image cache directory already set elsewhere is kept; otherwise the external
                // cache is preferred over the internal one.
                if (GlobalState.imageCacheDir == null) {
                    File dir = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
                    GlobalState.imageCacheDir = dir.getAbsolutePath();
                }
                instance = config;
            } catch (IOException e) {
                // instance stays null on failure, so the next call tries the read again.
                throw new IllegalStateException("cannot read app_config.json", e);
            }
        }
        return instance;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setDeviceIdCallback(String callback) {
        deviceIdCallback = callback;
    }

    public String getDeviceIdCallback() {
        return deviceIdCallback;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    /** Names of the guide page drawables. */
    public static class Guide {
        /**
         * Filled by Gson from an "item" array; null when the JSON has none.
         */
        private List<String> item;

        public List<String> getItem() {
            return item;
        }
    }
}
