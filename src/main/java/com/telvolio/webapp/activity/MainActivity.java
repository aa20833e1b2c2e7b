package com.telvolio.webapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nineoldandroids.view.ViewHelper;
import com.telvolio.webapp.browser.JavaScriptUtils;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.ChangeBottomMenuListener;
import com.telvolio.webapp.browser.listeners.NetChangeListeners;
import com.telvolio.webapp.browser.listeners.PermissionListener;
import com.telvolio.webapp.browser.local.LocalBrowserChromeClient;
import com.telvolio.webapp.component.LoginListener;
import com.telvolio.webapp.component.PushComponent;
import com.telvolio.webapp.component.QRCodeComponent;
import com.telvolio.webapp.component.WeiboComponent;
import com.telvolio.webapp.component.qq.TencentComponent;
import com.telvolio.webapp.dialog.CustomDialog;
import com.telvolio.webapp.dialog.LoginDialog;
import com.telvolio.webapp.eventbus.MainActivityHook;
import com.telvolio.webapp.fragment.LeftMenuFragment;
import com.telvolio.webapp.fragment.SplashFragment;
import com.telvolio.webapp.fragment.TabFragment;
import com.telvolio.webapp.fragment.WebCallback;
import com.telvolio.webapp.fragment.WebFragment;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.manager.ActivityStack;
import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.AddContact;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.BottomMenuItemModel;
import com.telvolio.webapp.modes.ContactModel;
import com.telvolio.webapp.modes.FloatMenuItem;
import com.telvolio.webapp.modes.SHARE_MEDIA;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.service.VideoDownloadService;
import com.telvolio.webapp.uiconfig.LayoutItem;
import com.telvolio.webapp.utils.AnimUtils;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.ClickReporter;
import com.telvolio.webapp.utils.ContactHelper;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.DrawableUtils;
import com.telvolio.webapp.utils.JsonUtils;
import com.telvolio.webapp.utils.LoadingDialog;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.MainThreadHandler;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.PermissionUtils;
import com.telvolio.webapp.utils.PlatformUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.telvolio.webapp.utils.ResourceUtils;
import com.telvolio.webapp.utils.ScreenshotUtils;
import com.telvolio.webapp.utils.Updater;
import com.telvolio.webapp.views.FloatMenu;
import com.telvolio.webapp.views.MenuItemListener;
import com.telvolio.webapp.views.MyDrawerLayout;
import com.telvolio.webapp.views.MyFragmentTabHost;
import com.telvolio.webapp.views.NavMenuPopup;
import com.telvolio.webapp.views.PopupMenu;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener, ChangeBottomMenuListener, NetChangeListeners, PermissionListener, LocalBrowserChromeClient.VideoFullScreenCallback, LoginListener, MenuItemListener {
    /**
     * Action of the local broadcast that initView registers payReceiver for. PayResultReceiver
     * reads the broadcast's "code" extra and passes it to the JavaScript function named in
     * jsCallbackMethod.
     */
    public static final String PAY_ACTION = "com.telvolio.webapp.activity.MainActivity.PAY";
    /**
     * Name of the JavaScript function that receives a pay result. It is public and static, and
     * this class only reads it and clears it to null in postPayResultToJs. A name therefore serves
     * a single pay result and must be set again before the next one.
     */
    public static String jsCallbackMethod;

    /**
     * Status-bar spacer view. initView sizes it to the status bar height, onConfigurationChanged
     * resizes it on rotation and onSetStatusBarColor recolors it. It is only assigned on KitKat
     * and above, so below that it stays null.
     */
    public View barHeight;
    /**
     * Time in milliseconds of the last back press that handleBackExit counted as a first press. A
     * further press less than 2000 ms later quits the app.
     */
    private long lastBackPressTime;
    /**
     * Used only on API 19 and below. Landscape sets it to false, and the portrait branch of
     * onConfigurationChanged uses it so the extra status-bar height is added back exactly once.
     */
    public boolean isBarHeightVisible = true;

    /**
     * Pixel height of the bottom tab bar. initTabs sets it from the configured dp height, falling
     * back to 45 dp. onWindowFocusChanged overwrites it with the measured height, which is 0 while
     * the tab host is GONE, and controlBottomTabLayout replaces 0 with 58 dp.
     */
    public int tabHostHeight;
    /**
     * Holds the last gone value that reached controlBottomTabLayout with callFromJs set to true.
     */
    public boolean jsTabCallGone;
    public TextView title;
    /**
     * When true, controlBottomTabLayout returns at once and leaves the tab bar as it is.
     */
    public boolean touchHide;
    public ImageView mLeftMenu;
    public RelativeLayout mNavigateLayout;
    public boolean jsNavCallGone;

    private Uri imageUri;
    private ImageButton leftSuspensionButton, rightSuspensionButton;

    public TextView copyright;

    private FloatMenu floatMenu;
    private Updater updater;

    /**
     * Observer handle for screenshot watching. onDestroy unregisters it only when
     * screenshotStarted is also true, and then drops the reference.
     */
    public ContentObserver contentObserver;
    public boolean screenshotStarted = false;
    public ImageView share;

    /**
     * Number of tab items in the current tab layout. initTabs sets it only when tabs are enabled,
     * and showTabPopup passes it to PopupMenu.
     */
    private int tabCount;

    private ContactHelper contactHelper;
    private CustomDialog quitDialog, qrDialog;
    private PopupMenu tabMenuPopup;
    public MyFragmentTabHost mTabHost;
    public MyDrawerLayout mDrawerLayout;
    /**
     * Refreshed from getWebFragment() in onActivityResult just before the result is forwarded to
     * it.
     */
    private WebFragment currentWebFragment;
    /**
     * Created with the activity, so initView registers and onDestroy unregisters the very same
     * receiver instance.
     */
    private PayResultReceiver payReceiver = new PayResultReceiver();
    private LoginDialog loginDialog;
    private MainActivityHook activityHook;

    private String shareSetting;
    private String leftMenuSetting;
    /**
     * Runtime action codes for the left and right navigation buttons. When one is empty, onClick
     * copies in the matching config value and keeps it. The value "12" opens a NavMenuPopup, and
     * any other value goes to runFunction of the current web fragment.
     */
    public String dynamicLeftNavigation, dynamicRightNavigation;
    private NavMenuPopup navMenuPopup;
    /**
     * Assigned only when jsEventsEnabled is set in onCreate. A null value tells onDestroy that
     * there is nothing to unregister.
     */
    private SystemDialogReceiver mHomeKeyEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook is created here and is consulted first by onActivityResult and
        // onRequestPermissionsResult, which return early when it reports that it handled a result.
        // onDestroy calls it without a null check, so it must exist before any of those run.
        activityHook = new MainActivityHook();
        activityHook.onCreateActivity(this);
        PushComponent.initPush(this);
        // ACTION_CLOSE_SYSTEM_DIALOGS is watched only when JS events are enabled.
        // SystemDialogReceiver turns its "homekey" and "recentapps" reasons into onHome() and
        // onTask() calls in the page.
        if (config.jsEventsEnabled) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mHomeKeyEvent = new SystemDialogReceiver();
            registerReceiver(mHomeKeyEvent, intentFilter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login dialog still open when the activity returns to the foreground is dismissed, so
        // every resume starts without one.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void showLoginDialog() {
        // A dialog that is already showing is kept, so repeated calls open only one. Otherwise a
        // new LoginDialog replaces the stored reference; loginSuccess, loginError, onResume and
        // PayResultReceiver all dismiss it through that reference.
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        loginDialog = new LoginDialog(this);
        loginDialog.show();
    }

    @Override
    public void initView() {
        LoadingDialog dialog = new LoadingDialog(this, true);
        SplashFragment fragment = new SplashFragment();
        // The splash fragment goes through the framework fragment manager. The tabs and drawer
        // content use the support manager, so the splash is handled apart from them.
        fragment.show(getFragmentManager(), "splashFragment");
        IntentFilter filter = new IntentFilter();
        filter.addAction(PAY_ACTION);
        // LocalBroadcastManager delivers only broadcasts sent inside this process. Pay results
        // must therefore come as a local broadcast with PAY_ACTION.
        LocalBroadcastManager.getInstance(this).registerReceiver(payReceiver, filter);
        setTheme(com.momo.zxing.R.style.AppTheme);
        // Picks the layout from which alpha values are valid: navAlpha only gives
        // activity_main_nav_alpha, tabAlpha only gives activity_main_tab_alpha, both give
        // activity_main_full, and neither gives activity_main. Every init method below looks views
        // up by id, so it has to run after this call.
        if (AppUtils.isValidValue(config.navAlpha) && (!AppUtils.isValidValue(config.tabAlpha))) {
            setContentView(R.layout.activity_main_nav_alpha);
        } else if ((!AppUtils.isValidValue(config.navAlpha)) && AppUtils.isValidValue(config.tabAlpha)) {
            setContentView(R.layout.activity_main_tab_alpha);
        } else if (AppUtils.isValidValue(config.tabAlpha) && AppUtils.isValidValue(config.navAlpha)) {
            setContentView(R.layout.activity_main_full);
        } else {
            setContentView(R.layout.activity_main);
        }
        initNavigationBar();
        // KitKat and above get an immersive status bar with zero alpha, and the barHeight spacer
        // takes over its area by being sized to the status bar height. Below KitKat the spacer is
        // hidden, and barHeight stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            barHeight = findViewById(R.id.barHeight);
            com.flyco.systembar.SystemBarHelper.immersiveStatusBar(this, 0.0F);
            // When both bar alphas are below 1, barHeight2 is shown at twice the status bar height
            // used for barHeight.
            if (Float.parseFloat(config.barAlpha) < 1 && Float.parseFloat(config.barAlpha2) < 1) {
                View barHeight2 = findViewById(R.id.barHeight2);
                ViewGroup.LayoutParams layoutParams2 = barHeight2.getLayoutParams();
                layoutParams2.height = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this) * 2;
                barHeight2.setLayoutParams(layoutParams2);
                barHeight2.setVisibility(View.VISIBLE);
            }

            barHeight.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = barHeight.getLayoutParams();
            layoutParams.height = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this);
            barHeight.setLayoutParams(layoutParams);
            barHeight.setBackgroundColor(config.statusBarColor);
            // With the nav bar visible and a valid navAlpha, statusBarColorAlt with navAlpha
            // replaces the statusBarColor set just above.
            if (config.navBarVisible && AppUtils.isValidValue(config.navAlpha)) {
                barHeight.setBackgroundColor(AppUtils.getColorWithAlpha(config.statusBarColorAlt, Integer.parseInt(config.navAlpha)));
            }
            com.flyco.systembar.SystemBarHelper.setStatusBarHeight(this, barHeight);
            // statusBarMode 1 asks AppUtils for dark status-bar content. Any other value leaves
            // the window as it is.
            if (config.statusBarMode == 1) {
                AppUtils.setStatusBarDark(getWindow(), true);
            }

        } else {
            findViewById(R.id.barHeight).setVisibility(View.GONE);
        }

        // These run in a fixed order after the layout and navigation bar exist. Drawer callbacks
        // and most later actions call getWebFragment(), which needs the tab host and its current
        // tab set up in initTabHost.
        initSuspensionButton();
        initCopyright();
        initTabHost();
        initDrawer();

        // The updater is created last. checkUpdate and permission results 120 and 1200 call it
        // without a null check, so they must not run before initView.
        updater = new Updater(context);
    }

    private void initSuspensionButton() {
        // The floating button appears only when suspension is enabled and there is at least one
        // suspension item. Position "1" uses the left button and "2" the right. Any other value
        // shows neither button, and both buttons lead to the same FloatMenu in onClick.
        if (config.suspensionEnabled && config.tabLayout.getSuspensionItems() != null && config.tabLayout.getSuspensionItems().size() > 0) {
            if (config.suspensionPosition.equals("1")) {
                leftSuspensionButton = (ImageButton) findViewById(R.id.suspensionLeftBt);
                leftSuspensionButton.setVisibility(View.VISIBLE);
                leftSuspensionButton.setOnClickListener(this);
            } else if (config.suspensionPosition.equals("2")) {
                rightSuspensionButton = (ImageButton) findViewById(R.id.suspensionRightBt);
                rightSuspensionButton.setVisibility(View.VISIBLE);
                rightSuspensionButton.setOnClickListener(this);
            }
        }
    }

    private void initNavigationBar() {
        // Title color and size apply even when the navigation bar is hidden. titleSize must parse
        // as a float because it is read without a try.
        title = findViewById(R.id.navTitle);
        title.setTextColor(config.titleColor);
        float size = Float.parseFloat(config.titleSize);
        title.setTextSize(size);
        // With the navigation bar off, mNavigateLayout, share and mLeftMenu are never assigned and
        // stay null. onShowFull and onHideFull check navBarVisible before touching mNavigateLayout
        // for that reason.
        if (!config.navBarVisible) {
            findViewById(R.id.navLayout).setVisibility(View.GONE);
            findViewById(R.id.navLine).setVisibility(View.GONE);
        } else {
            // Color.parseColor throws IllegalArgumentException on an unreadable navLineColor. The
            // catch keeps the line's layout color and skips the barAlpha check that follows.
            try {
                findViewById(R.id.navLine).setBackgroundColor(Color.parseColor(config.navLineColor));
                if (Float.parseFloat(config.barAlpha) < 1) {
                    findViewById(R.id.navLine).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // navHidden "0" hides the layout, but its buttons are still configured below, so they
            // are ready if the layout is shown later.
            if (config.navHidden.equals("0")) {
                findViewById(R.id.navLayout).setVisibility(View.GONE);
            }
            mNavigateLayout = findViewById(R.id.navLayout);
            mNavigateLayout.setBackgroundColor(config.navBackgroundColor);
            if (AppUtils.isValidValue(config.navAlpha)) {
                // Drawable.setAlpha takes 0 to 255, so navAlpha is read as an integer in that
                // range and applied to the background only, not to the title or buttons.
                mNavigateLayout.getBackground().setAlpha(Integer.parseInt(config.navAlpha));
            }
            shareSetting = config.shareNavItem;
            share = (ImageView) findViewById(R.id.share);
            share.setOnClickListener(this);
            // shareNavItem "-1" hides the share button, and any other non-empty value shows it
            // with config.shareIcon. An empty value leaves the layout's own visibility. The left
            // button below follows the same rule with leftNavItem and leftIcon.
            if (!TextUtils.isEmpty(shareSetting) && "-1".equals(shareSetting)) {
                share.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(shareSetting)) {
                share.setVisibility(View.VISIBLE);
                Glide.with(this).load(ResourceUtils.getDrawableId(this, config.shareIcon)).into(share);
            }
            leftMenuSetting = config.leftNavItem;
            mLeftMenu = (ImageView) findViewById(R.id.ivOpenLeft);
            mLeftMenu.setOnClickListener(this);
            if (!TextUtils.isEmpty(leftMenuSetting) && "-1".equals(leftMenuSetting)) {
                mLeftMenu.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(leftMenuSetting)) {
                Glide.with(this).load(ResourceUtils.getDrawableId(this, config.leftIcon)).into(mLeftMenu);
                mLeftMenu.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change stores the tab host's measured height. While the tab host is GONE this
        // is 0, which controlBottomTabLayout later replaces with a 58 dp default.
        tabHostHeight = mTabHost.getHeight();
    }

    private void initCopyright() {
        if (config.copyrightEnabled && config.copyrightShow) {
            copyright = (TextView) findViewById(R.id.copyright);
            if (AppUtils.isValidValue(config.tabAlpha)) {
                copyright.getBackground().setAlpha(Integer.parseInt(config.tabAlpha));
            }
            copyright.setVisibility(View.VISIBLE);
            copyright.setText(GlobalState.copyrightText);
            copyright.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("titleText", GlobalState.copyrightText);
                    intent.putExtra("url", GlobalState.copyrightUrl);
                    startActivity(intent);
                    LoadingDialog dialog = new LoadingDialog(MainActivity.this, false);
                }
            });
        }
    }

    private void initDrawer() {
        mDrawerLayout = (MyDrawerLayout) findViewById(R.id.id_drawerLayout);
        // A transparent scrim keeps the main content from dimming while the drawer opens. That
        // matters for the scale and slide animation set in initDrawerListener.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        // drawerLockMode "2" allows swiping the drawer open, and any other value locks it closed.
        // The left menu fragment and the slide listener are only added when leftMenuEnabled is
        // set.
        if (config.drawerLockMode.equals("2")) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (config.leftMenuEnabled) {
            getSupportFragmentManager().beginTransaction().add(R.id.left_menu_content, new LeftMenuFragment()).commit();
            if (config.drawerBackgroundRes > 0) {
                mDrawerLayout.setBackgroundResource(config.drawerBackgroundRes);
            }
            if (config.drawerLockMode.equals("2")) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            initDrawerListener();
        }
    }

    private void initDrawerListener() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Child 0 of the drawer layout is taken as the main content, and it is the view
                // that gets scaled and shifted while the drawer view slides.
                View mContent = mDrawerLayout.getChildAt(0);
                // slideOffset runs from 0 when closed to 1 when open, so scale runs from 1 to 0
                // and contentScale from 1.0 down to 0.8. Fully open, the content is drawn at 80%
                // size and shifted right by the full drawer width.
                float scale = 1 - slideOffset;
                float contentScale = 0.8f + scale * 0.2f;
                if (config.drawerAnimType.equals("0")) {
                    // Only a drawer view tagged "LEFT" is animated in type "0". It grows from 70%
                    // (drawerScale = 0.7 when closed) to 100% and fades in from 0.6 to 1.0 alpha.
                    if (drawerView.getTag().equals("LEFT")) {
                        // The browser is switched to a software layer while sliding. onDrawerClosed
                        // below sets it back to LAYER_TYPE_NONE.
                        getWebFragment().setBrowserLayerType(View.LAYER_TYPE_SOFTWARE);
                        // Halfway open (slideOffset 0.5) gives scale 0.5, drawerScale 0.85,
                        // contentScale 0.9 and drawer alpha 0.8. The content is moved right by
                        // half the drawer's measured width.
                        float drawerScale = 1 - 0.3f * scale;
                        ViewHelper.setScaleX(drawerView, drawerScale);
                        ViewHelper.setScaleY(drawerView, drawerScale);
                        ViewHelper.setScaleX(mContent, contentScale);
                        ViewHelper.setScaleY(mContent, contentScale);
                        ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * (1 - scale));
                        ViewHelper.setTranslationX(mContent, drawerView.getMeasuredWidth() * (1 - scale));
                        ViewHelper.setTranslationY(mContent, 0);
                        // A pivot at half the content height keeps the shrunk content centered
                        // vertically while it scales.
                        ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                        mContent.postInvalidate();
                    }
                } else if (config.drawerAnimType.equals("1")) {
                    ViewHelper.setAlpha(drawerView, 0.6f + 0.4f * (1 - scale));
                    ViewHelper.setTranslationX(mContent, drawerView.getMeasuredWidth() * (1 - scale));
                    ViewHelper.setTranslationY(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Sets the browser of whichever tab is current at closing time back to no layer.
                getWebFragment().setBrowserLayerType(View.LAYER_TYPE_NONE);

            }
        });
    }

    private void initTabHost() {
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(this);
        // The tab host puts each tab's fragment into realtabcontent through the support fragment
        // manager. getCurrentFragment later finds that fragment by the current tab tag.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            // setShowDividers exists only from API 11, which is why the call is limited to
            // versions above GINGERBREAD_MR1.
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        initTabs();
        // The configured defaultIndex picks the first tab, or 0 when there is no current tab
        // layout. initTabs passes isFirstLoad and the default URL to the tab with this same index.
        if (config.tabLayout.getCurrentTab() != null) {
            mTabHost.setCurrentTab(config.tabLayout.getCurrentTab().getDefaultIndex());
        } else {
            mTabHost.setCurrentTab(0);
        }
        try {
            findViewById(R.id.divide).setBackgroundColor(Color.parseColor(config.dividerColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With tabs disabled, the bar and divider are hidden but every tab is still created. The
        // default tab's fragment still holds the page.
        if (!config.tabEnabled) {
            mTabHost.setVisibility(View.GONE);
            findViewById(R.id.divide).setVisibility(View.GONE);
        }
    }

    private void initTabs() {
        // evenSplit becomes true when every item has type 3 or every item has type 2. For an empty item
        // list both counts equal 0, so evenSplit is also true.
        boolean evenSplit = false;
        if (config.tabEnabled) {
            int imageCount = 0, textCount = 0;

            // Item types as used below: 1 shows icon and title, 2 shows icon only, 3 shows title
            // only. Only types 2 and 3 are counted here.
            for (LayoutItem item : config.tabLayout.getCurrentTab().getItems()) {
                if (item.getType() == 3) {
                    textCount++;
                }
                if (item.getType() == 2) {
                    imageCount++;
                }
            }
            if (imageCount == config.tabLayout.getCurrentTab().getItems().size() || textCount == config.tabLayout.getCurrentTab().getItems().size()) {
                //图片Tab全屏平分,或文字Tab平分
                evenSplit = true;
            }
            // tabCount is set only in this branch, so with tabs disabled it stays 0.
            tabCount = config.tabLayout.getCurrentTab().getItems().size();
            int tabHeight = 0;

            // heightDp is converted from dp to pixels. A non-numeric value or a result of 0 or
            // less falls back to 45 dp. For example "50" becomes 50 dp in pixels, while "abc" or
            // "0" become 45 dp.
            try {
                tabHeight = AppUtils.dpToPx(this, Integer.parseInt(config.tabLayout.getCurrentTab().getHeightDp()));
                if (tabHeight <= 0) {
                    tabHeight = AppUtils.dpToPx(this, 45);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                tabHeight = AppUtils.dpToPx(this, 45);
            }
            ViewGroup.LayoutParams tabLayoutParams = mTabHost.getLayoutParams();
            tabLayoutParams.height = tabHeight;
            tabHostHeight = tabHeight;
            mTabHost.setLayoutParams(tabLayoutParams);
            mTabHost.requestLayout();
        }
        // Both colors start as white. If the normal color parses and the selected one does not,
        // the parsed normal color is kept and only the selected one stays white.
        int colorNormal = Color.WHITE, colorSelected = Color.WHITE;
        try {
            colorNormal = Color.parseColor(config.tabLayout.getCurrentTab().getBgColorNormal());
            colorSelected = Color.parseColor(config.tabLayout.getCurrentTab().getBgColorSelected());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mTabTitleTextSize = config.tabLayout.getCurrentTab().getTextSize();
        // useAssetPages is true when there is no network and the local browser is the default but not
        // the only browser, or when only the local browser is used. Only then are tab URLs swapped
        // for bundled asset files.
        boolean useAssetPages = false;
        // A network type of 0 is treated as no network.
        if (NetworkUtils.getNetworkType(this) == 0 && config.localBrowserDefault && !config.localBrowserOnly) {//无网络
            useAssetPages = true;
        } else if (config.localBrowserOnly) {//只有本地浏览器
            useAssetPages = true;
        }
        int tabIndex = 0;
        for (LayoutItem item : config.tabLayout.getCurrentTab().getItems()) {

            // Tab tags take the form "tab" followed by the index. onTabChanged strips "tab" to get
            // the index back, so the two must stay in step.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("tab" + tabIndex);
            View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
            if (config.tabEnabled) {
                view.setBackgroundDrawable(DrawableUtils.createBackground(colorNormal, colorSelected));// 设置背景selector
                if (AppUtils.isValidValue(config.tabAlpha)) {
                    view.getBackground().setAlpha(Integer.parseInt(config.tabAlpha));
                }

                TextView tabTitle = (TextView) view.findViewById(R.id.tab_title);// 给说明赋值
                ImageView iconIv = (ImageView) view.findViewById(R.id.ivTabIcon);// 给图标赋值

                if (!TextUtils.isEmpty(mTabTitleTextSize)) {
                    tabTitle.setTextSize(Integer.parseInt(mTabTitleTextSize));
                }
                // When evenSplit is true, all items are type 2 or all are type 3. So this branch
                // only hides icons when every tab is text-only, and a tab of type 1 always keeps
                // its icon.
                if (item.getType() == 1 || item.getType() == 3) {
                    if (evenSplit) {//全屏平分
                        iconIv.setVisibility(View.GONE);
                    }
                    String mTabTitleColorNormal = config.tabLayout.getCurrentTab().getTextColorNormal();
                    String mTabTitleColorSelect = config.tabLayout.getCurrentTab().getTextColorSelected();
                    tabTitle.setTextColor(DrawableUtils.createTextColor(Color.parseColor(mTabTitleColorNormal), Color.parseColor(mTabTitleColorSelect)));// 设置文字颜色selector
                    tabTitle.setText(item.getTitle());
                }
                if (item.getType() == 1 || item.getType() == 2) {
                    // Icons are square, half the tab height minus 10 px, using integer division. A
                    // 135 px tab bar gives 135 / 2 - 10 = 57 px.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabHostHeight / 2 - 10, tabHostHeight / 2 - 10);
                    iconIv.setLayoutParams(params);
                    iconIv.setImageDrawable(DrawableUtils.createIcon(this, item.getIconDefault(), item.getIconSelect()));// 设置icon
                    if (item.getType() == 2) {
                        tabTitle.setVisibility(View.GONE);
                    }
                    if (item.getType() == 2) {//全屏平分，
                        iconIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                }

            }
            tabSpec.setIndicator(view);
            // The factory returns an empty placeholder view. The visible content is the
            // TabFragment passed to addTab below with this tab's bundle.
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(MainActivity.this);
                }
            });
            Bundle bundle = new Bundle();
            // isFirstLoad is true for the default tab, or for every tab when tabs are disabled.
            bundle.putBoolean("isFirstLoad", tabIndex == config.tabLayout.getCurrentTab().getDefaultIndex() || !config.tabEnabled);//是否存在Tab,visible
            bundle.putString("titleText", item.getLabel());
            String urlStr = null;
            // Only the default tab falls back to defaultUrl, which it does when its url is empty
            // or does not start with "http". Other tabs pass their url as is, and it may be empty.
            if (tabIndex == config.tabLayout.getCurrentTab().getDefaultIndex()) {
                if (TextUtils.isEmpty(item.getUrl()) || !item.getUrl().startsWith("http")) {
                    urlStr = item.getDefaultUrl();
                } else {
                    urlStr = item.getUrl();
                }
            } else {
                urlStr = item.getUrl();
            }
            if (useAssetPages && !TextUtils.isEmpty(GlobalState.assetMap.get(urlStr))) {
                try {
                    InputStream inputStream = getAssets().open(GlobalState.assetMap.get(urlStr));
                    if (inputStream != null) {
                        inputStream.close();
                        urlStr = "file:///android_asset/" + GlobalState.assetMap.get(urlStr);
                        //找到对应的url,存在就修改
                        config.tabLayout.getCurrentTab().getItems().get(tabIndex).setUrl(urlStr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bundle.putString("url", urlStr);
            bundle.putInt("tab_index", tabIndex);
            bundle.putBoolean("is_tab", true);
            // 是否新建fragment,默认传false
            bundle.putBoolean("newFragment", false);
            mTabHost.addTab(tabSpec, TabFragment.class, bundle);

            // Each tab view gets its own listener holding that tab's index and item. It acts on
            // ACTION_DOWN, before the tab host switches tabs.
            mTabHost.getTabWidget().getChildAt(tabIndex).setOnTouchListener(new TabTouchListener(tabIndex, item));
            tabIndex++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                // An empty dynamicRightNavigation takes config.shareNavItem and keeps it, so later
                // changes to the field override the config. Code "12" opens the right menu only
                // when it has at least one item, and any other code runs in the current web
                // fragment. The left button below mirrors this with leftNavItem and the left menu.
                if (TextUtils.isEmpty(dynamicRightNavigation)) {
                    if (TextUtils.isEmpty(config.shareNavItem)) {
                        return;
                    }
                    dynamicRightNavigation = config.shareNavItem;
                }
                if (dynamicRightNavigation.equals("12")) {
                    if (config.tabLayout.getRightMenu() == null || config.tabLayout.getRightMenu().getItems() == null || config.tabLayout.getRightMenu().getItems().size() <= 0) {
                        return;
                    }
                    navMenuPopup = new NavMenuPopup(this, null, config.tabLayout.getRightMenu());
                    navMenuPopup.showAsDropDown(v, 0, 5);
                } else {
                    getWebFragment().runFunction(dynamicRightNavigation);
                }
                break;
            case R.id.ivOpenLeft:
                if (TextUtils.isEmpty(dynamicLeftNavigation)) {
                    if (TextUtils.isEmpty(config.leftNavItem)) {
                        return;
                    }
                    dynamicLeftNavigation = config.leftNavItem;
                }
                if (dynamicLeftNavigation.equals("12")) {
                    if (config.tabLayout.getLeftMenu() == null || config.tabLayout.getLeftMenu().getItems() == null || config.tabLayout.getLeftMenu().getItems().size() <= 0) {
                        return;
                    }
                    navMenuPopup = new NavMenuPopup(this, config.tabLayout.getLeftMenu(), null);
                    navMenuPopup.showAsDropDown(v, 0, 5);
                } else {
                    getWebFragment().runFunction(dynamicLeftNavigation);
                }
                break;
            case R.id.suspensionLeftBt:
            case R.id.suspensionRightBt:
                // Both floating buttons open the same menu of suspension items, centered over the
                // whole window. menuItemClick(FloatMenuItem) dismisses it.
                floatMenu = new FloatMenu(this, config.tabLayout.getSuspensionItems());
                floatMenu.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onShowFull() {
        // Full-screen video callbacks hide and restore the navigation bar. The navBarVisible check
        // keeps them off mNavigateLayout, which is null when the bar is disabled.
        if (config.navBarVisible) {
            mNavigateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHideFull() {
        if (config.navBarVisible) {
            mNavigateLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void changeBottomMenu(final BottomMenuItemModel model) {
        // An itemId beyond the last tab index is ignored. The view changes run through
        // runOnUiThread, so callers on other threads can use this method.
        if (model.getItemId() > config.tabLayout.getCurrentTab().getItems().size() - 1) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View child = mTabHost.getTabWidget().getChildTabViewAt(model.getItemId());
                ImageView iconIv = (ImageView) child.findViewById(R.id.ivTabIcon);// 给图标赋值
                TextView tabTitle = (TextView) child.findViewById(R.id.tab_title);// 给说明赋值
                // The icon is replaced only when both images are given, and it is sized from the
                // tab host's current height with the same half-minus-10 rule as initTabs.
                if (!TextUtils.isEmpty(model.getImageDefault()) && !TextUtils.isEmpty(model.getImageSelect())) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mTabHost.getHeight() / 2 - 10, mTabHost.getHeight() / 2 - 10);
                    iconIv.setLayoutParams(params);
                    iconIv.setImageDrawable(DrawableUtils.createIcon(MainActivity.this, model.getImageDefault(), model.getImageSelect()));// 设置icon
                }
                if (!TextUtils.isEmpty(model.getTitle())) {
                    tabTitle.setText(model.getTitle());
                }

                // A font size of -1 leaves the size unchanged. Colors change only when both the
                // default and the selected color are given.
                if (model.getFontSize() != -1) {
                    tabTitle.setTextSize(model.getFontSize());
                }
                if (!TextUtils.isEmpty(model.getColorDefault()) && !TextUtils.isEmpty(model.getColorSelect())) {
                    tabTitle.setTextColor(DrawableUtils.createTextColor(Color.parseColor(model.getColorDefault()), Color.parseColor(model.getColorSelect())));
                }
                // Style "1" shows icon and title, "2" the icon only, "3" the title only. Other
                // values leave visibility unchanged.
                if (!TextUtils.isEmpty(model.getStyle())) {
                    if (model.getStyle().equals("1")) {
                        iconIv.setVisibility(View.VISIBLE);
                        tabTitle.setVisibility(View.VISIBLE);
                    } else if (model.getStyle().equals("2")) {
                        iconIv.setVisibility(View.VISIBLE);
                        tabTitle.setVisibility(View.GONE);
                    } else if (model.getStyle().equals("3")) {
                        iconIv.setVisibility(View.GONE);
                        tabTitle.setVisibility(View.VISIBLE);
                    }
                }
                if (!TextUtils.isEmpty(model.getName())) {
                    config.tabLayout.getCurrentTab().getItems().get(model.getItemId()).setTitle(model.getName());
                }

                // A new url takes priority over a function. Setting a function clears the item's
                // url to an empty string, so TabTouchListener no longer treats the tab as a page
                // link. These writes change what later taps on the tab do.
                if (!TextUtils.isEmpty(model.getUrl())) {
                    config.tabLayout.getCurrentTab().getItems().get(model.getItemId()).setUrl(model.getUrl());
                } else if (!TextUtils.isEmpty(model.getFunction())) {
                    config.tabLayout.getCurrentTab().getItems().get(model.getItemId()).setUrl("");
                    config.tabLayout.getCurrentTab().getItems().get(model.getItemId()).setFunction(model.getFunction());
                }
                if (!TextUtils.isEmpty(model.getClickEvent())) {
                    config.tabLayout.getCurrentTab().getItems().get(model.getItemId()).setClickEvent(model.getClickEvent());
                }
                // A selectId in range acts as though that tab had been tapped. Code "11" goes to
                // handleFunction with the item's url, and other function types take the switch
                // below. An item with no function type and a non-empty url becomes the current
                // tab, and its fragment is told with reselect set to true.
                if (model.getSelectId() > -1 && model.getSelectId() < config.tabLayout.getCurrentTab().getItems().size()) {
                    if (!TextUtils.isEmpty(config.tabLayout.getCurrentTab().getItems().get(model.getSelectId()).getFunctionType())) {
                        LayoutItem item = config.tabLayout.getCurrentTab().getItems().get(model.getSelectId());
                        if (item.getFunctionType().equals("11")) {
                            handleFunction(item.getFunctionType(), config.tabLayout.getCurrentTab().getItems().get(model.getSelectId()).getUrl());
                        } else {
                            switch (item.getFunctionType()) {
                                case "0"://分享
                                    // These actions are posted as plain string events on the
                                    // default EventBus for any subscribers registered for them.
                                    EventBus.getDefault().post("share");
                                    break;
                                case "1"://扫一扫
                                    EventBus.getDefault().post("qrzxing");
                                    break;
                                case "2"://关于
                                    Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                                    startActivity(aboutIntent);
                                    break;
                                case "3"://清空缓存
                                    EventBus.getDefault().post("clearCache");
                                    break;
                                case "4":
                                    openBrowser();
                                    break;
                                case "5"://浏览器前进
                                    EventBus.getDefault().post("goForward");
                                    break;
                                case "6"://浏览器后退
                                    EventBus.getDefault().post("goBack");
                                    break;
                                case "7"://刷新
                                    EventBus.getDefault().post("reload");
                                    break;
                                case "8"://退出应用
                                    quit();
                                    break;
                                case "9":
                                    openLeftMenu();
                                    break;
                                case "10":
                                    View tabView = mTabHost.getTabWidget().getChildTabViewAt(model.getSelectId());
                                    if (item.getMenuItems() != null && item.getMenuItems().size() > 0) {
                                        showTabPopup(tabView, item);
                                    }
                                    break;
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(config.tabLayout.getCurrentTab().getItems().get(model.getSelectId()).getUrl())) {
                            mTabHost.setCurrentTab(model.getSelectId());
                            Fragment currentFragment = getCurrentFragment();
                            if (currentFragment != null && currentFragment instanceof WebCallback) {
                                ((WebCallback) currentFragment).onTabReselect(config.tabLayout.getCurrentTab().getItems().get(model.getSelectId()), model.getSelectId(), true);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onGranted(int requestCode) {
        // Request codes act as follows: 10121 picks a contact, with the result arriving as 10124
        // in onActivityResult. 10122 sends every contact as JSON to contactListCallback. 10125
        // adds the contact described in GlobalState.addContactJson and reports "1" or "0". 10127
        // picks an image, returned as 10128.
        switch (requestCode) {
            case 10121:
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 10124);
                break;
            case 10122:
                ContactHelper helper = new ContactHelper(this);
                String json = gson.toJson(helper.getContacts());
                postCallbackToJs(GlobalState.contactListCallback, json);
                break;
            case 10125:
                if (!TextUtils.isEmpty(GlobalState.addContactJson) && !TextUtils.isEmpty(GlobalState.addContactCallback)) {
                    AddContact addContact = new AddContact();
                    // When addContactJson cannot be parsed, a toast is shown and no callback is
                    // sent, so the page gets neither "1" nor "0".
                    try {
                        addContact = gson.fromJson(GlobalState.addContactJson, AddContact.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        AppUtils.showToast(this, "联系人信息有误");
                        return;
                    }
                    ContactHelper contactHelper = new ContactHelper(this);
                    if (contactHelper.addContact(addContact)) {
                        postCallbackToJs(GlobalState.addContactCallback, "1");
                    } else {
                        postCallbackToJs(GlobalState.addContactCallback, "0");
                    }
                }
                break;
            case 10127:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 10128);

                break;

        }
    }

    @Override
    public void onDenied(List<String> deniedPermissions, int requestCode) {
        // Only contact reads (10121 and 10122) and contact writes (10125) show a denial tip. Other
        // codes, including image picking, are denied silently.
        switch (requestCode) {
            case 10121:
            case 10122:
                PermissionUtils.showDeniedTip(this, "读取联系人", -1);
                break;
            case 10125:
                PermissionUtils.showDeniedTip(this, "修改联系人", -1);
                break;
        }
    }

    /**
     * The callback goes to the local browser or to getX5Browser() depending on
     * AppUtils.isLocalBrowser.
     */
    private void postCallbackToJs(String callbackName, String json) {
        String js = JavaScriptUtils.genericCallbackFunction(callbackName, json);
        if (AppUtils.isLocalBrowser(this)) {
            JavaScriptUtils.postJsInWebView(this, getWebFragment().getLocalBrowser(), js);
        } else {
            JavaScriptUtils.postJsInWebView(this, getWebFragment().getX5Browser(), js);
        }
    }

    @Override
    public void onNetType(String netType) {
        // Network changes reach the page only after a callback name has been stored in
        // GlobalState.netChangeCallback.
        if (!GlobalState.netChangeCallback.equals("")) {
            //可以调用JS
            String js = JavaScriptUtils.genericCallbackFunction(GlobalState.netChangeCallback, netType);
            if (AppUtils.isLocalBrowser(this)) {
                JavaScriptUtils.postJsInWebView(this, getWebFragment().getLocalBrowser(), js);
            } else {
                JavaScriptUtils.postJsInWebView(this, getWebFragment().getX5Browser(), js);
            }
        }
    }

    @Override
    public void onHideStatusBar(String state) {
        //不考虑
    }

    @Override
    public void onJsTitleName(String title, String url) {
        //不考虑
    }

    @Override
    public void menuItemClick(LayoutItem item) {
        // The popup is closed before the action runs. Navigation menu items pass their function
        // and url, and floating menu items pass btnFunction and btnJs.
        if (navMenuPopup != null) {
            navMenuPopup.dismiss();
        }
        handleFunction(item.getFunction(), item.getUrl());
    }

    @Override
    public void menuItemClick(FloatMenuItem item) {
        if (floatMenu != null) {
            floatMenu.dismiss();
        }
        handleFunction(item.getBtnFunction(), item.getBtnJs());
    }

    private void handleFunction(String function, String js) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        // Only all-digit function codes are acted on; anything containing other characters is
        // ignored. Code "11" treats js as a link or script, and any other digit code goes to the
        // web fragment's runFunction.
        if (Pattern.matches("\\d+", function)) {
            if (function.equals("11")) {
                if (TextUtils.isEmpty(js)) {
                    return;
                }
                if (js.startsWith("tel:") || js.startsWith("sms") || js.startsWith("Mailto:")) {
                    getWebFragment().postJS("window.location.href = '" + js + "'");
                } else {
                    if (js.startsWith("BSL.")) {
                        js = "javascript:(!function(){" + js + "}())";
                        getWebFragment().postJS(js);
                    } else if (js.startsWith("javascript:")) {
                        js = "javascript:(!function(){" + js + "}())";
                        getWebFragment().postJS(js);
                    } else {
                        getWebFragment().postJS(js);
                    }
                }
            } else {
                getWebFragment().runFunction(function);
            }
        }
    }

    public void openBrowser() {
        // Asks the current web fragment to hand off to another browser, passing an empty string.
        getWebFragment().onAwakeOtherBrowser("");
    }

    private void showTabPopup(View view, LayoutItem item) {
        // The popup receives the tab count along with the tab item's menu entries, and it is shown
        // just below the touched tab view.
        tabMenuPopup = new PopupMenu(this, item.getMenuItems(), tabCount);
        if (tabMenuPopup != null) {
            tabMenuPopup.showAsDropDown(view, 0, 5);
        }
    }

    private class TabTouchListener implements View.OnTouchListener {
        private int position;
        private LayoutItem item;

        private TabTouchListener(int position, LayoutItem item) {
            this.position = position;
            this.item = item;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Function tabs return true so the touch is consumed and the tab host does not switch.
            // An unknown numeric code returns false, so the touch carries on normally.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                //判断tab是否是浏览器自带功能
                if (!TextUtils.isEmpty(item.getFunctionType()) && Pattern.matches("\\d+", item.getFunctionType())) {
                    if (item.getFunctionType().equals("11")) {
                        handleFunction(item.getFunctionType(), item.getUrl());
                        return true;
                    }
                    switch (item.getFunctionType()) {
                        case "0"://分享
                            EventBus.getDefault().post("share");
                            break;
                        case "1"://扫一扫
                            EventBus.getDefault().post("qrzxing");
                            break;
                        case "2"://关于
                            Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(aboutIntent);
                            break;
                        case "3"://清空缓存
                            EventBus.getDefault().post("clearCache");
                            break;
                        case "4":
                            openBrowser();
                            break;
                        case "5"://浏览器前进
                            EventBus.getDefault().post("goForward");
                            break;
                        case "6"://浏览器后退
                            EventBus.getDefault().post("goBack");
                            break;
                        case "7"://刷新
                            EventBus.getDefault().post("reload");
                            break;
                        case "8"://退出应用
                            quit();
                            break;
                        case "9":
                            openLeftMenu();
                            break;
                        case "10":
                            if (item.getMenuItems() != null && item.getMenuItems().size() > 0) {
                                showTabPopup(view, item);
                            }
                            break;
                        default:
                            return false;
                    }
                    return true;
                } else {
                    // For a page tab, the web fragment that is current at touch time is told about
                    // the reselect with false. The method then returns false, so the tab host
                    // still performs its normal switch.
                    if (!TextUtils.isEmpty(item.getUrl()) && (item.getUrl().startsWith("http") || item.getUrl().startsWith("https"))) {
                        getWebFragment().onTabReselect(item, position, false);
                    }
                }
            }
            return false;
        }
    }

    public Fragment getCurrentFragment() {
        // Looks up the fragment whose tag equals the current tab tag ("tab0", "tab1", and so on).
        // It returns null until the tab host has attached that fragment.
        return getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
    }

    public WebFragment getWebFragment() {
        // Assumes the current tab holds a TabFragment whose content fragment is a WebFragment.
        // Nearly every web action in this class depends on this cast.
        TabFragment fragment = (TabFragment) getCurrentFragment();
        return (WebFragment) fragment.getContentFragment();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With JS events on, the menu key calls onTask() in the page. The key is still passed to
        // the superclass either way.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (config.jsEventsEnabled) {
                getWebFragment().postJS("javascript:onTask();");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        //back
        if (getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
            //点击返回按钮，返回到网页栈上一层级
            if (getWebFragment().canGoBack()) {
                getWebFragment().goBack();
            } else {
                // The marker is set before the call below so that code reading lastPopEvent during it sees
                // BACK_GESTURE.
                WebViewUtils.lastPopEvent = WebViewUtils.FragmentPopEvent.BACK_GESTURE;
                getCurrentFragment().getChildFragmentManager().popBackStack();
            }
            return;
        }
        //js on Back
        if (config.jsEventsEnabled) {
            getWebFragment().postJS("javascript:onBack();");
        }
        if (config.backEnabled) {
            //backMode
            if (config.backMode.equals("2")) {
                if (!getWebFragment().canGoBack()) {
                    return;
                }
                getWebFragment().goBack();
            } else if (config.backMode.equals("0")) {
                //backMode==0
                if (NetworkUtils.getNetworkType(this) != 0) {
                    if (getWebFragment().canGoBack()) {
                        //有网络并且网页能返回
                        if (AppUtils.isLocalBrowser(this)) {
                            getWebFragment().getLocalBrowser().goBack();
                        } else {
                            getWebFragment().getX5Browser().goBack();
                        }
                        return;
                    } else {
                        handleBackExit();
                    }
                } else {
                    handleBackExit();
                }
            } else {
                handleBackExit();
            }
        }
    }

    private void handleBackExit() {
        // Example: a press at t=0 stores the time and goes back in history or shows the hint. A
        // press at t=1500 ms quits, while one at t=2500 ms counts as a first press again. A press
        // within the window quits even when the first press only went back in history.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            if (getWebFragment().canGoBack()) {
                getWebFragment().goBack();
            } else {
                // The hint appears only in quitMode "1". An empty quit_hint2 resource falls back
                // to the built-in text.
                if ("1".equals(config.quitMode)) {
                    String quitHint = getResources().getString(R.string.quit_hint2);
                    if (!TextUtils.isEmpty(quitHint)) {
                        AppUtils.showToast(this, quitHint);
                    } else {
                        AppUtils.showToast(this, "再按一次退出应用");
                    }
                }
            }
        } else {
            quit();
        }
    }

    public void quit() {
        // quitMode "0" asks for confirmation through one dialog that is created once and reused.
        // Any other mode exits at once.
        if ("0".equals(config.quitMode)) {
            if (quitDialog == null) {
                quitDialog = new CustomDialog(context, getResources().getString(R.string.quit_hint1), getResources().getString(R.string.quit_cancel), getResources().getString(R.string.quit_sure), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitApp();
                    }
                });
            }
            quitDialog.show();
        } else {
            exitApp();
        }
    }


    private void exitApp() {
        // The stored orientation is removed before exiting. ActivityStack closes the activities it
        // tracks, and System.exit(0) then ends the process.
        PrefUtils.remove(this, "js_orientation");
        ActivityStack.getInstance().finishAll();
        System.exit(0);
    }

    private void handleScanResult(String content) {
        // Content starting with "http" is loaded into the current browser. Any other content is
        // shown as dialog text, and the confirm button hides the dialog. A new dialog is built for
        // each scan.
        if (content.startsWith("http")) {
            //本地浏览器
            if (AppUtils.isLocalBrowser(this)) {
                getWebFragment().getLocalBrowser().loadUrl(content);
            } else {
                getWebFragment().getX5Browser().loadUrl(content);
            }
        } else {
            qrDialog = new CustomDialog(this, content,
                    getResources().getString(R.string.qrcode_cancel),
                    getResources().getString(R.string.qrcode_sure), null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            qrDialog.hide();
                        }
                    });
            qrDialog.show();
        }
    }

    // 转义扫码内容，避免拼接进JS字符串时被注入
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example it's becomes it\'s. A null value comes back as null,
        // which string concatenation then writes as "null".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled in a fixed order: QQ share codes, contact pick 10124, image pick
        // 10128, image decode 10129 and share finish 10130. Next come the settings-page permission
        // codes, then the hook, then scan result 1000. Only results none of these consumed reach
        // the web fragment, WeiboComponent and the 2000 cleanup.
        if (requestCode == 10103 || requestCode == 10104 || requestCode == 11101) {
            TencentComponent.handleShareResult(this, requestCode, resultCode, data);
        }
        if (requestCode == 10124) {
            //the contact information
            if (data == null) {
                return;
            }
            contactHelper = new ContactHelper(this);
            ContactModel contact = contactHelper.getContact(data);
            String json = gson.toJson(contact);
            String js = JavaScriptUtils.genericCallbackFunction(GlobalState.contactPickCallback, json);
            JavaScriptUtils.postJsInWebView(this, getWebFragment().getBrowser(), js);
        }
        if (requestCode == 10128) {
            if (data == null) {
                return;
            }
            // The picked image's URI is only stored here. Request 10129 later decodes a QR code
            // from it, and nothing happens if none was stored.
            imageUri = AppUtils.getImageUri(this, data.getData());

        }
        if (requestCode == 10129 && data != null) {
            if (imageUri != null) {
                QRCodeComponent.image(this, imageUri);
            }
        }
        if (requestCode == 10130) {
            ShareHelper.finish();
        }

        // Returns only when the code is 1400, 1100 or 1200 and the permission is now granted. A
        // still-denied result falls through to the later handlers.
        if (onActivityResultForPermission(requestCode)) {
            return;
        }
        if (activityHook != null && activityHook.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if ((requestCode == 1000) && data != null) {
            String callback = data.getStringExtra("callback");
            final String content = data.getStringExtra("data");
            // scanMode 1 reports to the fixed qrResult function when qrResultMode is "0". Any
            // other scanMode uses the callback name returned in the "callback" extra and then
            // resets scanMode to 1, so the next scan takes the default path unless the mode is set
            // again.
            if (GlobalState.scanMode == 1) {
                if (config.qrResultMode.equals("0")) {
                    String js = "javascript:qrResult('" + escapeJsString(content) + "')";
                    JavaScriptUtils.postJsInWebView(this, getWebFragment().getBrowser(), js);
                } else {
                    handleScanResult(content);
                }
            } else {
                if (GlobalState.scanCallbackMode.equals("0")) {
                    String js = "javascript:" + callback + "('" + escapeJsString(content) + "')";
                    JavaScriptUtils.postJsInWebView(this, getWebFragment().getBrowser(), js);
                } else {
                    handleScanResult(content);
                }
                GlobalState.scanMode = 1;
            }
            return;
        }
        currentWebFragment = getWebFragment();
        if (currentWebFragment != null) {
            currentWebFragment.onActivityResult(requestCode, resultCode, data);
        }
        WeiboComponent.setLoginResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            GlobalState.weiboCallback = null;
        }
    }

    public boolean onActivityResultForPermission(int requestCode) {
        // Handles returns from the settings page for codes 1400, 1100 and 1200. It checks the
        // permission again and returns true only if it is now granted, so the caller stops
        // processing that result.
        boolean result = true;
        switch (requestCode) {
            case 1400:
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    //成功
                    String js = "javascript:" + config.getDeviceIdCallback() + "('" + AppUtils.getDeviceId(this) + "')";
                    JavaScriptUtils.postJsInWebView(this, getWebFragment().getBrowser(), js);
                } else {
                    result = false;
                }
                break;
            case 1100:
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    //成功
                    MainThreadHandler.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            PlatformUtils.openScanner(MainActivity.this, config.cameraAction);
                        }
                    });
                } else {
                    result = false;
                }
                break;
            case 1200:
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    updater.download();
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log("momo", "MainActivity onPause()");
    }

    @Override
    protected void onDestroy() {
        // The hook is torn down before the superclass. mHomeKeyEvent is unregistered only when
        // onCreate registered it, and the screenshot observer only when watching started.
        activityHook.onDestroy();
        super.onDestroy();
        if (updater != null) {
            updater.release();
        }
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
        if (navMenuPopup != null) {
            navMenuPopup.dismiss();
            navMenuPopup = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
        if (mHomeKeyEvent != null) {
            unregisterReceiver(mHomeKeyEvent);
        }
        if (screenshotStarted && contentObserver != null) {
            ScreenshotUtils.unregister(getContentResolver(), contentObserver);
            contentObserver = null;
        }
    }

    public void checkUpdate() {
        // Passes the first tab's URL to the updater, so it needs at least one tab item and an
        // initialized updater.
        updater.check(config.tabLayout.getCurrentTab().getItems().get(0).getUrl());
    }



    public void openLeftMenu() {
        if (config.leftMenuEnabled) {
            // Opening is posted to the drawer's message queue, so it runs on the UI thread after
            // pending work. With leftMenuEnabled off, nothing happens.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }
    }


    public void closeLeftMenu() {
        if (config.leftMenuEnabled) {
            // Closing is only queued when the START drawer is open.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawers();
                    }
                });
            }
        }
    }

    public void controlBottomTabLayout(final boolean gone, final String mode, boolean callFromJs) {
        // A height of 0 means the bar has not been measured, so 58 dp is used as the height to
        // animate to or restore.
        if (tabHostHeight == 0) {
            tabHostHeight = AppUtils.dpToPx(this, 58);
        }
        if (touchHide) {
            return;
        }
        if (callFromJs) {
            jsTabCallGone = gone;
        }
        mTabHost.post(new Runnable() {
            @Override
            public void run() {
                // Mode "0" animates the bar together with the page only when the bar currently has
                // height. Any other non-empty mode shows the bar at full height for gone false,
                // and for gone true animates it only when its height is 0 or less. An empty mode
                // shows or animates a GONE bar, and otherwise animates it with the page.
                if (!TextUtils.isEmpty(mode)) {
                    if (mode.equals("0")) {
                        //普通动画
                        if (mTabHost.getHeight() > 0) {
                            AnimUtils.animateTabBarWithContent(mTabHost, getWebFragment().getRootView(), tabHostHeight);
                        }
                    } else {
                        if (!gone) {
                            mTabHost.getLayoutParams().height = tabHostHeight;
                            mTabHost.requestLayout();
                            mTabHost.setVisibility(View.VISIBLE);
                        } else {
                            if (mTabHost.getHeight() <= 0) {
                                AnimUtils.animateTabBar(mTabHost, tabHostHeight);
                            }
                        }
                    }
                } else {
                    if (mTabHost.getVisibility() == View.GONE) {
                        if (!gone) {
                            mTabHost.getLayoutParams().height = tabHostHeight;
                            mTabHost.requestLayout();
                            mTabHost.setVisibility(View.VISIBLE);
                        } else {
                            AnimUtils.animateTabBar(mTabHost, tabHostHeight);
                        }
                    } else {
                        AnimUtils.animateTabBarWithContent(mTabHost, getWebFragment().getRootView(), tabHostHeight);
                    }
                }
            }
        });

    }


    @Override
    public void onSetStatusBarColor(String color, String animate, boolean full) {
        // Only the color is applied; animate and full are not used here.
        int intColor = Color.parseColor(color);
        barHeight.setBackgroundColor(intColor);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Example: tab id "tab3" becomes index 3. The new tab's content fragment is told with
        // reselect false, but only when that item has a url or a defaultUrl. The content fragment
        // must implement WebCallback.
        Fragment curFragment = getCurrentFragment();
        if (curFragment != null && curFragment instanceof TabFragment) {
            TabFragment tabFragment = (TabFragment) curFragment;
            Fragment fragment = tabFragment.getContentFragment();
            tabId = tabId.replace("tab", "");
            if (!TextUtils.isEmpty(config.tabLayout.getCurrentTab().getItems().get(Integer.parseInt(tabId)).getUrl()) || !TextUtils.isEmpty(config.tabLayout.getCurrentTab().getItems().get(Integer.parseInt(tabId)).getDefaultUrl())) {
                ((WebCallback) fragment).onTabReselect(config.tabLayout.getCurrentTab().getItems().get(Integer.parseInt(tabId)), Integer.parseInt(tabId), false);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A visible quit dialog is laid out again for the new orientation.
        if (quitDialog != null && quitDialog.isShowing()) {
            quitDialog.updateLayout();
        }
        // Landscape hides the status bar with FLAG_FULLSCREEN and sets barHeight to the status bar
        // height. Portrait above API 19 sets it to twice that value. On API 19 and
        // below, isBarHeightVisible ensures the extra value is added back only once per
        // landscape-to-portrait change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            //隐藏状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {

                ViewGroup.LayoutParams layoutParams = barHeight.getLayoutParams();
                layoutParams.height = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this);
                barHeight.setLayoutParams(layoutParams);
            }
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                //4.4行为不一致，需要单独设置
                isBarHeightVisible = false;
                ViewGroup.LayoutParams layoutParams = barHeight.getLayoutParams();
                layoutParams.height = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this);
                barHeight.setLayoutParams(layoutParams);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams layoutParams = barHeight.getLayoutParams();
                layoutParams.height = com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this) * 2;
                barHeight.setLayoutParams(layoutParams);
            }
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT && !isBarHeightVisible) {
                //4.4行为不一致，需要单独设置
                isBarHeightVisible = true;
                ViewGroup.LayoutParams layoutParams = barHeight.getLayoutParams();
                // Example with a 24 px status bar: landscape sets 24 px, and the next portrait
                // change adds 24 px to reach 48 px. The flag stops a second portrait change from
                // adding it again.
                layoutParams.height += com.flyco.systembar.SystemBarHelper.getStatusBarHeight(this);
                barHeight.setLayoutParams(layoutParams);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo responses arrive as new intents to this activity and are passed straight to
        // WeiboComponent.
        WeiboComponent.handleWeiboResponse(this, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The hook gets the first look and can consume the result. Otherwise PermissionUtils
        // processes it with this activity as its listener, which is how onGranted and onDenied are
        // reached. The switch below then handles the browser-related codes.
        if (activityHook.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        new PermissionUtils().onResult(requestCode, permissions, grantResults, this);
        // Codes: 0 microphone, 131 location, 120 update download, 110 camera, 140 phone state. Image picking
        // (10127) reaches onGranted through PermissionUtils; the image comes back as 10128.
        switch (requestCode) {
            case 0://录音权限回调
                // The microphone grant goes only to the local browser's chrome client. With the
                // other browser nothing is granted here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && AppUtils.isLocalBrowser(this)) {
                    getWebFragment().getLocalBrowser().getLocalBrowserChromeClient().grantAudioPermission();
                }
                break;
            case 131://位置权限回调
                // Only the first permission of each request is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppUtils.isLocalBrowser(this)) {
                        getWebFragment().getLocalBrowser().getLocalBrowserChromeClient().grantGeolocationPermission();
                    } else {
                        getWebFragment().getX5Browser().getX5BrowserChromeClient().grantGeolocationPermission();
                    }
                }
                break;
            case 120:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updater.download();
                }
                break;
            case 110://相机权限回调
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AppUtils.isLocalBrowser(this)) {
                        // The scanner opens from a runnable posted on the current browser view,
                        // for whichever browser is in use.
                        getWebFragment().getLocalBrowser().post(new Runnable() {
                            @Override
                            public void run() {
                                PlatformUtils.openScanner(MainActivity.this, config.cameraAction);
                            }
                        });
                    } else {
                        getWebFragment().getX5Browser().post(new Runnable() {
                            @Override
                            public void run() {
                                PlatformUtils.openScanner(MainActivity.this, config.cameraAction);
                            }
                        });
                    }
                }
                break;
            case 140://手机信息权限回调
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The callback name is read before posting, and the device id is read when the
                    // runnable runs. The JavaScript is loaded as a javascript: URL.
                    final String callbackName = config.getDeviceIdCallback();
                    if (AppUtils.isLocalBrowser(this)) {
                        getWebFragment().getLocalBrowser().post(new Runnable() {
                            @Override
                            public void run() {
                                String js = "javascript:" + callbackName + "('" + AppUtils.getDeviceId(MainActivity.this) + "')";
                                getWebFragment().getLocalBrowser().loadUrl(js);
                            }
                        });
                    } else {
                        getWebFragment().getX5Browser().post(new Runnable() {
                            @Override
                            public void run() {
                                String js = "javascript:" + callbackName + "('" + AppUtils.getDeviceId(MainActivity.this) + "')";
                                getWebFragment().getX5Browser().loadUrl(js);
                            }
                        });
                    }


                }
                break;
        }
    }

    class SystemDialogReceiver extends BroadcastReceiver {
        /**
         * The broadcast's "reason" extra tells a home press ("homekey") from the recent-apps key
         * ("recentapps"). Other reasons are ignored.
         */
        private final String reasonExtra = "reason";
        private final String recentAppsReason = "recentapps";
        private final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonExtra);
                if (reason != null) {
                    if (reason.equals(homeKeyReason)) {
                        getWebFragment().postJS("javascript:onHome();");
                    }

                    if (reason.equals(recentAppsReason)) {
                        getWebFragment().postJS("javascript:onTask();");
                    }

                }
            }
        }
    }


    public void requestPhoneStatePermission() {
        // Nothing is asked while config.permissionFlag is off or the permission is already
        // granted.
        if (!config.permissionFlag) {
            return;
        }
        int checkSelfPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            String phoneStateAsked = (String) PrefUtils.get(this, "permisson_phone_state", "");
            // The pref flag records that the phone state permission was requested before. When it
            // is set and the system shows no rationale, a dialog opens the app's settings page
            // with request code 1400, which onActivityResultForPermission handles on return.
            // Otherwise the flag is set and the permission is requested with code 140, handled in
            // onRequestPermissionsResult.
            if (!TextUtils.isEmpty(phoneStateAsked) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                //拒绝权限
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage("需要您开启手机信息权限!").setNegativeButton("取消", null).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 1400);
                    }
                }).create();
                dialog.show();
            } else {
                if (TextUtils.isEmpty(phoneStateAsked)) {
                    PrefUtils.put(this, "permisson_phone_state", "1");
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 140);
            }
        }
    }

    public void downloadAd() {
        try {
            // The ad comes from the JSON stored under "advObject", and an empty value means there
            // is nothing to download. The file named old_name is deleted from the external cache
            // first. A video ad goes to VideoDownloadService, and a picture is saved as ad_name
            // plus ".png" in the external cache, or the internal cache when that is unavailable.
            String objAdJson = (String) PrefUtils.get(this, "advObject", "");
            if (TextUtils.isEmpty(objAdJson)) {
                return;
            }
            AdveMode adveMode = (AdveMode) JsonUtils.fromJson(objAdJson);
            String old_name = adveMode.getDatas().getOld_name();
            if (!TextUtils.isEmpty(old_name) && getExternalCacheDir() != null) {
                File file_old = new File(getExternalCacheDir().getAbsolutePath() + File.separator + old_name);
                if (file_old.exists()) {
                    file_old.delete();
                }
            }
            if (adveMode.getDatas().getIs_video() == 1) {
                VideoDownloadService.startDownload(this, adveMode.getDatas().getAd_pic(), "");
            } else {
                String dir = getExternalCacheDir() == null ? null : getExternalCacheDir().getAbsolutePath();
                if (dir == null) {
                    dir = getCacheDir().getAbsolutePath();
                    if (TextUtils.isEmpty(dir)) {
                        return;
                    }
                }
                String fileName = adveMode.getDatas().getAd_name();
                fileName += ".png";
                DownloadUtils.download(this, adveMode.getDatas().getAd_pic(), fileName, dir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void adClickReport(Threeparty threeparty) {
        // Each click-report URL gets its own ClickReporter.
        if (threeparty.getCli_call() != null && threeparty.getCli_call().size() > 0) {
            for (String adUrl : threeparty.getCli_call()) {
                ClickReporter reporter = new ClickReporter(this);
                reporter.report(adUrl);
            }
        }
    }

    @Override
    public void loginSuccess(int type, String forwardUrl, String callbackMethod, SHARE_MEDIA platform, String openId, Map<String, Object> data) {
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        try {
            // With a forward URL, platform, openid and every data entry are appended as query
            // parameters, and only the data values are URL-encoded. For example "page" becomes
            // "page?platform=P&openid=O&k=v&". A URL that already has "?" gets "&" unless it
            // already ends with "&", and the trailing "&" is kept.
            if (!TextUtils.isEmpty(forwardUrl)) {
                StringBuilder urlSb = new StringBuilder(forwardUrl);
                if (!forwardUrl.contains("?")) urlSb.append("?");
                else if (forwardUrl.trim().charAt(forwardUrl.trim().length() - 1) != '&') urlSb.append("&");
                urlSb.append("platform").append("=").append(platform.toString()).append("&");
                urlSb.append("openid").append("=").append(openId).append("&");
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    urlSb.append(entry.getKey()).append("=");
                    urlSb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")).append("&");
                }
                if (AppUtils.isLocalBrowser(this)) {
                    getWebFragment().getLocalBrowser().loadUrl(urlSb.toString());
                } else {
                    getWebFragment().getX5Browser().loadUrl(urlSb.toString());
                }
            } else {
                if (TextUtils.isEmpty(callbackMethod)) {
                    return;
                }
                // Without a forward URL, platform and openid are added to the caller's data map
                // itself. The whole map is sent as JSON to callbackMethod, and nothing is sent
                // when no method is named.
                data.put("platform", platform.toString());
                data.put("openid", openId);
                String json = new Gson().toJson(data);
                String js = JavaScriptUtils.genericCallbackFunction(callbackMethod, json);
                JavaScriptUtils.postJsInWebView(this, getWebFragment().getBrowser(), js);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public void error(String callbackMethod, Object t) {
    }

    @Override
    public void loginError(String callbackMethod) {
        // A failed login only closes the dialog; no callback is posted.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    public void permission() {
        PackageManager packageManager = getPackageManager();
        try {
            // Reads the package's requested permissions from its PackageInfo and writes them to
            // the log as a list. A missing package is caught and printed.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            String permissions[] = null;
            if (packageInfo != null) {
                permissions = packageInfo.requestedPermissions;
            }
            if (permissions != null && permissions.length > 0) {
                List<String> list = Arrays.asList(permissions);
                List<String> requestedPermissions = new ArrayList<>();
                requestedPermissions.addAll(list);
                Log.i("log", "" + requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any open login dialog is closed on every pay broadcast. Both browser branches
            // forward the code, and a missing "code" extra becomes the text "null".
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            final String action = intent.getAction();
            if (PAY_ACTION.equals(action)) {
                final String code = intent.getStringExtra("code");
                if (AppUtils.isLocalBrowser(context)) {
                    postPayResultToJs(code + "");

                } else {

                    postPayResultToJs(code + "");

                }
            }
        }
    }

    private void postPayResultToJs(final String code) {
        // Nothing is sent when no callback name is stored. The name is read inside the posted
        // runnable and then cleared, so it is used for one result. A second result that arrives
        // before the runnable runs finds the name already cleared.
        if (!TextUtils.isEmpty(jsCallbackMethod)) {
            if (AppUtils.isLocalBrowser(this)) {
                getWebFragment().getLocalBrowser().post(new Runnable() {
                    @Override
                    public void run() {
                        String js = "javascript:" + jsCallbackMethod + "('" + code + "')";
                        getWebFragment().getLocalBrowser().postJs(js);
                        jsCallbackMethod = null;
                    }
                });
            } else {
                getWebFragment().getX5Browser().post(new Runnable() {
                    @Override
                    public void run() {
                        String js = "javascript:" + jsCallbackMethod + "('" + code + "')";
                        getWebFragment().getX5Browser().postJs(js);
                        jsCallbackMethod = null;
                    }
                });
            }
        }
    }

}
