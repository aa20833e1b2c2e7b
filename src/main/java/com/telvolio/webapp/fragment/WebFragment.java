/*
 * Hosts one web page in whichever of two browser views the settings choose, and answers the page's
 * bridge calls by changing MainActivity's screen. onCreate reads the arguments, onCreateView
 * builds the view tree once and loads url, and later loads come from onTabReselect or postJS, each
 * passing through load for the offline asset lookup. A finished load clears the refresh spinner,
 * shows the title and reapplies hidden bars. Bridge callbacks go through ui so they touch the
 * activity on its UI thread. Once the view is built exactly one of localBrowser and x5Browser is
 * set, and the methods branch on which.
 */
package com.telvolio.webapp.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.bumptech.glide.Glide;
import com.jsyh.fingerpirnt.FingerprintChecker;
import com.telvolio.webapp.activity.AboutActivity;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.local.LocalBrowserChromeClient;
import com.telvolio.webapp.browser.listeners.LocalChromeClientListener;
import com.telvolio.webapp.browser.listeners.WebViewJavaScripteCallback;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.component.SportStepCommponent;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.uiconfig.LayoutItem;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.PlatformUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.telvolio.webapp.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;

/** One page: the local or X5 browser (per settings) filling the fragment, with pull-to-refresh. */
public class WebFragment extends Fragment implements WebCallback, WebViewJavaScripteCallback {
    /**
     * Outer view holding the refresh layout and the video layer; non-null means the view tree was
     * already built.
     */
    private FrameLayout root;
    private SwipeRefreshLayout swipe;
    private LocalBrowser localBrowser;
    private X5Browser x5Browser;
    /**
     * url is the last address from the arguments or onTabReselect; titleText, when set, is shown
     * instead of the page title.
     */
    private String url, titleText;
    /**
     * tab_index from the arguments (0 when absent); onTabReselect acts only for this index.
     */
    private int tabIndex;
    /**
     * True for windows pushed by TabFragment.openWindow, false for a tab's own page.
     */
    private boolean newFragment;

    /**
     * Work run against MainActivity on the UI thread, see ui.
     */
    private interface UiTask {
        void run(MainActivity m);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, url and titleText are null, tabIndex 0 and newFragment false.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        url = args.getString("url");
        titleText = args.getString("titleText");
        tabIndex = args.getInt("tab_index");
        newFragment = args.getBoolean("newFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root != null) {
            // The browser outlives the view of a detached tab, so its page is kept.
            if (root.getParent() != null) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            // A view can have only one parent, so the old container releases root before it is
            // reused; load is not repeated on this path.
            return root;
        }
        Activity act = getActivity();
        root = new FrameLayout(act);
        root.setBackgroundColor(Color.WHITE);
        swipe = new SwipeRefreshLayout(act);
        // Pull-to-refresh stays off until the page enables it through onJsRefreshEnable.
        swipe.setEnabled(false);
        // Handed to the browser as its full-screen video view; starts hidden on a black
        // background.
        FrameLayout video = new FrameLayout(act);
        video.setBackgroundColor(Color.BLACK);
        video.setVisibility(View.GONE);
        if (AppUtils.isLocalBrowser(act)) {
            localBrowser = new LocalBrowser(act, this);
            LocalBrowserChromeClient c = localBrowser.getLocalBrowserChromeClient();
            c.setVideoFullView(video);
            if (act instanceof MainActivity) {
                // Only a MainActivity host is set as the full-screen callback; another host leaves
                // it unset.
                c.setVideoFullScreenCallback((MainActivity) act);
            }
            // Both browser kinds route progress to onProgress, which acts only at 100.
            c.setLocalChromeClientListener(new LocalChromeClientListener() {
                @Override
                public void pageProgressListener(LocalBrowser view, int progress) {
                    onProgress(progress);
                }
            });
        } else {
            x5Browser = new X5Browser(act, this);
            x5Browser.setVideoFullView(video);
            x5Browser.setBrowserChromeClientListener(new X5ChromeClientListener() {
                @Override
                public void pageProgressListener(X5Browser view, int progress) {
                    onProgress(progress);
                }

                @Override
                public void receivedTitleListener(X5Browser view, String title) {
                }
            });
        }
        // getBrowser returns whichever browser was just created.
        swipe.addView(getBrowser(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the current page; the spinner is cleared in onProgress when that
                // load reaches 100.
                if (localBrowser != null) {
                    localBrowser.reload();
                } else {
                    x5Browser.reload();
                }
            }
        });
        root.addView(swipe, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after swipe, so the video layer draws above the page when it is shown.
        root.addView(video, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Only the first build loads; a reused root keeps its page.
        load(url);
        return root;
    }

    /** Loads u; offline, a URL of the asset map loads its bundled file instead. */
    private void load(String u) {
        // Nothing loads for an empty URL or before onCreateView has created a browser.
        if (TextUtils.isEmpty(u) || getBrowser() == null) {
            return;
        }
        String asset = GlobalState.assetMap == null ? null : GlobalState.assetMap.get(u);
        if (!TextUtils.isEmpty(asset) && NetworkUtils.getNetworkType(getBrowser().getContext()) == 0) {
            u = "file:///android_asset/" + asset;
        }
        if (localBrowser != null) {
            localBrowser.loadUrl(u);
        } else {
            x5Browser.loadUrl(u);
        }
    }

    private void onProgress(int progress) {
        // Intermediate progress is ignored; everything below runs once a load reports 100.
        if (progress < 100) {
            return;
        }
        if (swipe != null) {
            swipe.setRefreshing(false);
        }
        showTitle();
        // The bars a page hid with controlNavBarHide / controlTabBarHide stay hidden on the pages that load.
        AppConfig c = AppConfig.getInstance(root.getContext());
        if (c.navBarHidden) {
            // Passed with no callback; through ui these run later on the UI thread.
            controlNavigatorLayout("1", null);
        }
        if (c.tabBarHidden) {
            controlBottomTabLayout(false, "1", null);
        }
        // pageLoaded is global, so dismiss is posted once, for the first page that finishes in any
        // tab.
        if (!GlobalState.pageLoaded) {
            GlobalState.pageLoaded = true;
            EventBus.getDefault().post(EventBusMessage.Factory.factory("dismiss"));
        }
    }

    /** Shows the tab's title, or the page title, in the nav bar while this page is on top. */
    private void showTitle() {
        MainActivity m = main();
        if (m == null || m.title == null || getBrowser() == null) {
            return;
        }
        Fragment tab = m.getCurrentFragment();
        // Only the page on top of the selected tab may set the title; a hidden page below a
        // window, or another tab's page, returns here.
        if (!(tab instanceof TabFragment) || ((TabFragment) tab).getContentFragment() != this) {
            return;
        }
        // titleText wins, then the browser's current title; an empty result leaves the bar's text
        // as it was.
        String t = titleText;
        if (TextUtils.isEmpty(t)) {
            t = localBrowser != null ? localBrowser.getTitle() : x5Browser.getTitle();
        }
        if (!TextUtils.isEmpty(t)) {
            m.title.setText(t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the view is built neither browser exists and nothing is resumed.
        if (localBrowser != null) {
            localBrowser.onResume();
        } else if (x5Browser != null) {
            x5Browser.onResume();
        }
        // Coming back to the foreground also puts this page's title back.
        showTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With background audio on, the browser is not paused, so playback continues while the app
        // is in the background.
        if (AppConfig.getInstance(getActivity()).audioBackground) {
            return;
        }
        if (localBrowser != null) {
            localBrowser.onPause();
        } else if (x5Browser != null) {
            x5Browser.onPause();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again, as when a window above it is popped, restores this page's title.
        if (!hidden) {
            showTitle();
        }
    }

    @Override
    public void onDestroy() {
        // The browser kept across view recreation is released here, its only teardown.
        if (localBrowser != null) {
            localBrowser.destroy();
        } else if (x5Browser != null) {
            x5Browser.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to whichever browser set an activityResult handler; with neither set they are
        // dropped.
        if (localBrowser != null && localBrowser.activityResult != null) {
            localBrowser.activityResult.onActivityResult(requestCode, resultCode, data);
        } else if (x5Browser != null && x5Browser.activityResult != null) {
            x5Browser.activityResult.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** A tab (re)selected: its page loads again. Windows reload only when forced. */
    @Override
    public void onTabReselect(LayoutItem item, int index, boolean force) {
        // Returns when the event is for another tab, or when this is a window and the reselect is
        // not forced.
        if (item == null || index != tabIndex || (newFragment && !force)) {
            return;
        }
        // The item's url wins over its default URL; both empty means nothing loads.
        String u = TextUtils.isEmpty(item.getUrl()) ? item.getDefaultUrl() : item.getUrl();
        if (TextUtils.isEmpty(u)) {
            return;
        }
        // Stored as the page's address, which onAwakeOtherBrowser falls back to.
        url = u;
        showTitle();
        load(u);
    }

    /** Runs a nav/menu function code as the tab bar does; a non-numeric code calls that page function. */
    public void runFunction(String code) {
        MainActivity m = main();
        if (TextUtils.isEmpty(code) || m == null) {
            return;
        }
        // A code that is not all digits is page JavaScript: a bare name gets parentheses, so
        // refresh becomes refresh() while show(1) is left as is.
        if (!code.matches("\\d+")) {
            postJS(code.contains("(") ? code : code + "()");
            return;
        }
        // Codes 0 to 9 map to actions below, several only as EventBus strings for subscribers;
        // other numbers, such as 10, reach default and do nothing.
        switch (code) {
            case "0":
                EventBus.getDefault().post("share");
                break;
            case "1":
                EventBus.getDefault().post("qrzxing");
                break;
            case "2":
                m.startActivity(new Intent(m, AboutActivity.class));
                break;
            case "3":
                EventBus.getDefault().post("clearCache");
                break;
            case "4":
                m.openBrowser();
                break;
            case "5":
                EventBus.getDefault().post("goForward");
                break;
            case "6":
                EventBus.getDefault().post("goBack");
                break;
            case "7":
                EventBus.getDefault().post("reload");
                break;
            case "8":
                m.quit();
                break;
            case "9":
                m.openLeftMenu();
                break;
            default:
                break;
        }
    }

    /** Runs js in the page; a link (function 11 of a tab or menu) opens in this page instead. */
    public void postJS(String js) {
        if (js != null && js.matches("(?i)https?://.*")) {
            load(js);
        } else if (localBrowser != null) {
            localBrowser.postJs(js);
        } else if (x5Browser != null) {
            x5Browser.postJs(js);
        }
    }

    public LocalBrowser getLocalBrowser() {
        return localBrowser;
    }

    public X5Browser getX5Browser() {
        return x5Browser;
    }

    public ViewGroup getBrowser() {
        return localBrowser != null ? localBrowser : x5Browser;
    }

    public boolean canGoBack() {
        // false when neither browser has been created.
        return localBrowser != null ? localBrowser.canGoBack() : x5Browser != null && x5Browser.canGoBack();
    }

    public void goBack() {
        if (localBrowser != null) {
            localBrowser.goBack();
        } else if (x5Browser != null) {
            x5Browser.goBack();
        }
    }

    public void setBrowserLayerType(int type) {
        if (getBrowser() != null) {
            // Applied to the browser view only, with no paint.
            getBrowser().setLayerType(type, null);
        }
    }

    public View getRootView() {
        return root;
    }

    private MainActivity main() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    /** Bridge calls arrive on the bridge thread; screen changes run on the UI thread. */
    private void ui(final UiTask task) {
        // Calls are dropped when the host is not MainActivity.
        final MainActivity m = main();
        if (m == null) {
            return;
        }
        m.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, since the activity can start finishing between the
                // post and the run.
                if (m.isFinishing()) {
                    return;
                }
                task.run(m);
            }
        });
    }

    @Override
    public void onScreenOrientation(final String orientation) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // 1 means landscape, 2 follows the sensor, and any other value, null included,
                // means portrait.
                m.setRequestedOrientation("1".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : "2".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The raw value is saved under js_orientation.
                PrefUtils.put(m, "js_orientation", orientation);
            }
        });
    }

    /** Opens url (the current page when empty) in another browser app. */
    @Override
    public void onAwakeOtherBrowser(final String url) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                String u = url;
                if (TextUtils.isEmpty(u)) {
                    // Fallback order: the browser's current URL, then the url field.
                    u = localBrowser != null ? localBrowser.getUrl() : x5Browser != null ? x5Browser.getUrl() : WebFragment.this.url;
                }
                if (TextUtils.isEmpty(u)) {
                    return;
                }
                try {
                    m.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(m, "没有可用的浏览器");
                }
            }
        });
    }

    /** flag "1" hides the nav bar, another value shows it; the callback gets the state. */
    @Override
    public void controlNavigatorLayout(final String flag, final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                if (m.mNavigateLayout == null) {
                    return;
                }
                boolean hide = "1".equals(flag);
                // The state is recorded in jsNavCallGone as well as applied to the bar.
                m.jsNavCallGone = hide;
                m.mNavigateLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
                // The callback receives 1 when hidden and 0 when shown.
                PlatformUtils.callJs(m, callback, hide ? "1" : "0");
            }
        });
    }

    /** flag "1" hides the tab bar, another value shows it; the callback gets the state. */
    @Override
    public void controlBottomTabLayout(final boolean fromJs, final String flag, final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                boolean hide = "1".equals(flag);
                // Hiding passes 0 as the second argument and showing passes 1; fromJs is handed on
                // unchanged.
                m.controlBottomTabLayout(hide, hide ? "0" : "1", fromJs);
                PlatformUtils.callJs(m, callback, hide ? "1" : "0");
            }
        });
    }

    @Override
    public void controlLeftMenuLayout(final String flag) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                if ("1".equals(flag)) {
                    m.openLeftMenu();
                } else {
                    m.closeLeftMenu();
                }
            }
        });
    }

    /** Shows the tapped image in the image viewer. */
    @Override
    public void onImageClick(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        EventBusMessage msg = EventBusMessage.Factory.factory("showImages");
        msg.arg = 1;
        msg.setArgs(new ArrayList<>(Collections.singletonList(name == null ? url : name)));
        msg.setObject(new ArrayList<>(Collections.singletonList(url)));
        // Posted on the calling thread, unlike the ui calls: the name list in args and the URL
        // list in the object, one entry each.
        EventBus.getDefault().post(msg);
    }

    @Override
    public void controlNavLeftMenu(final String title, final String image, final String method) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // The method is stored on the activity before the button changes; the right-side
                // variant uses m.share.
                m.dynamicLeftNavigation = method;
                navButton(m, m.mLeftMenu, title, image, method);
            }
        });
    }

    @Override
    public void controlNavRightMenu(final String title, final String image, final String method) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                m.dynamicRightNavigation = method;
                navButton(m, m.share, title, image, method);
            }
        });
    }

    /** A nav button runs method (a function code or page function) and shows image (URL or drawable name). */
    private void navButton(MainActivity m, ImageView button, String title, String image, String method) {
        if (button == null) {
            return;
        }
        // An empty method hides the button; the title becomes its content description.
        button.setVisibility(TextUtils.isEmpty(method) ? View.GONE : View.VISIBLE);
        button.setContentDescription(title);
        if (TextUtils.isEmpty(image)) {
            return;
        }
        // A value starting with http loads as a URL; otherwise it is a drawable name, and id 0
        // means none exists, so the button keeps its old image.
        if (image.startsWith("http")) {
            Glide.with(m).load(image).into(button);
        } else if (ResourceUtils.getDrawableId(m, image) != 0) {
            Glide.with(m).load(ResourceUtils.getDrawableId(m, image)).into(button);
        }
    }

    /** Asks for a fingerprint; the callback gets "1" when it matches, "0" when unavailable or failed. */
    @Override
    public void onFingerprint(final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // FingerprintManager exists from API 23; below that, or when FingerprintChecker
                // reports it unavailable, the callback gets 0 at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !new FingerprintChecker(m).isFingerprintAvailable()) {
                    PlatformUtils.callJs(m, callback, "0");
                    return;
                }
                AppUtils.showToast(m, "请验证指纹");
                FingerprintManager fm = (FingerprintManager) m.getSystemService(Context.FINGERPRINT_SERVICE);
                // No crypto object and no handler, so the callbacks arrive on the main thread.
                fm.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        PlatformUtils.callJs(m, callback, "1");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        PlatformUtils.callJs(m, callback, "0");
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A non-matching finger only shows a toast; the scan stays active and the
                        // callback waits for success or an error.
                        AppUtils.showToast(m, "指纹不匹配，请重试");
                    }
                }, null);
            }
        });
    }

    @Override
    public void onSetStatusBarColor(final String color, final String animate, final boolean full) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                m.onSetStatusBarColor(color, animate, full);
            }
        });
    }

    @Override
    public void onTabBarColor(final String color, String animate) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // The string is parsed by Color.parseColor, such as #FF0000, and set on each tab
                // view.
                int c = Color.parseColor(color);
                TabWidget tabs = m.mTabHost.getTabWidget();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    tabs.getChildTabViewAt(i).setBackgroundColor(c);
                }
            }
        });
    }

    /** mode "1" hides the status bar, another value shows it. */
    @Override
    public void onHideStatusBar(final String mode) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                boolean hide = "1".equals(mode);
                // FLAG_FULLSCREEN hides the status bar; barHeight, when present, is hidden or
                // shown with it.
                if (hide) {
                    m.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    m.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                if (m.barHeight != null) {
                    m.barHeight.setVisibility(hide ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /** refresh "1" enables pull-to-refresh (reloads the page), another value disables it. */
    @Override
    public void onJsRefreshEnable(String module, final String refresh) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                if (swipe != null) {
                    swipe.setEnabled("1".equals(refresh));
                }
            }
        });
    }

    @Override
    public void onJsTitleName(final String name, final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // Stored so later showTitle calls keep this name over the page's own title; the
                // callback gets the name back.
                titleText = name;
                if (m.title != null) {
                    m.title.setText(name);
                }
                PlatformUtils.callJs(m, callback, name);
            }
        });
    }

    @Override
    public void onJsNavBarAlpha(final int alpha, final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // Without a nav bar or its background nothing changes and the callback is not
                // called.
                if (m.mNavigateLayout == null || m.mNavigateLayout.getBackground() == null) {
                    return;
                }
                // mutate gives this view its own drawable state, so the alpha, 0 to 255, does not
                // spread to other views sharing the drawable.
                m.mNavigateLayout.getBackground().mutate().setAlpha(alpha);
                PlatformUtils.callJs(m, callback, String.valueOf(alpha));
            }
        });
    }

    @Override
    public void onJsTabbarAlpha(final int alpha, final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                TabWidget tabs = m.mTabHost.getTabWidget();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    Drawable bg = tabs.getChildTabViewAt(i).getBackground();
                    if (bg != null) {
                        // Each tab background is mutated and faded on its own; tabs without one
                        // are skipped.
                        bg.mutate().setAlpha(alpha);
                    }
                }
                PlatformUtils.callJs(m, callback, String.valueOf(alpha));
            }
        });
    }

    /** slide "2" lets the drawer open by swiping, another value locks it closed. */
    @Override
    public void onSetDrawerLayout(final String slide) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                if (m.mDrawerLayout != null) {
                    m.mDrawerLayout.setDrawerLockMode("2".equals(slide) ? DrawerLayout.LOCK_MODE_UNLOCKED
                            : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    /** Answers with the steps counted since openStep. */
    @Override
    public void onStepNum(final String callback) {
        ui(new UiTask() {
            @Override
            public void run(MainActivity m) {
                // The count is read from the step component singleton at call time and sent as a
                // string.
                PlatformUtils.callJs(m, callback, String.valueOf(SportStepCommponent.getStepInstance().getStepNum()));
            }
        });
    }
}
