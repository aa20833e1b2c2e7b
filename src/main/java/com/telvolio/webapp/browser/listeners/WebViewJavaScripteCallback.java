/*
 * Requests that the page makes through the JavaScript bridge, implemented by the hosting activity.
 * They cover screen orientation, the navigation, tab and side-menu bars, the status bar, titles,
 * transparency, fingerprint checks and similar. Many carry a callback name for answering the page.
 * Calls arrive on the bridge thread, so an implementation that touches views has to switch to the
 * UI thread.
 */
package com.telvolio.webapp.browser.listeners;

/** Page requests from the bridge (called on the bridge thread). */
public interface WebViewJavaScripteCallback {
    void onScreenOrientation(String orientation);

    void onAwakeOtherBrowser(String url);

    void controlNavigatorLayout(String flag, String callback);

    void controlBottomTabLayout(boolean fromJs, String flag, String callback);

    void controlLeftMenuLayout(String flag);

    void onImageClick(String url);

    void controlNavLeftMenu(String title, String image, String method);

    void controlNavRightMenu(String title, String image, String method);

    void onFingerprint(String callback);

    void onSetStatusBarColor(String color, String animate, boolean full);

    void onTabBarColor(String color, String animate);

    void onHideStatusBar(String mode);

    void onJsRefreshEnable(String module, String refresh);

    void onJsTitleName(String name, String callback);

    void onJsNavBarAlpha(int alpha, String callback);

    void onJsTabbarAlpha(int alpha, String callback);

    void onSetDrawerLayout(String slide);

    void onStepNum(String callback);
}
