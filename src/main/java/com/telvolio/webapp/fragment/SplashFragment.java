/*
 * Runs the startup splash as a full-screen, non-cancelable dialog that picks one of four outcomes:
 * guide pages, a first-party ad (cached image or video), a third-party image ad, or a plain timed
 * splash. It starts background services, then either asks DownloadAdveService for an ad or decides
 * at once; ad results come back through onSplashEvent on the main thread. A SplashCountDownTimer
 * drives the timing: mode 0 waits out the splash before showing an ad, and mode 1 counts down
 * while the ad and skip button are visible. When time runs out and the main page has not loaded
 * yet, skipPending plus a fallback Timer wait for the "dismiss" event. finishSplash posts
 * follow-up EventBus messages and dismisses the dialog.
 */
package com.telvolio.webapp.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telvolio.webapp.activity.WebActivity;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.global.GlobalState;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.service.CacheClearService;
import com.telvolio.webapp.service.DownloadAdveService;
import com.telvolio.webapp.service.UpdateFilterIpService;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.MainThreadHandler;
import com.telvolio.webapp.utils.NavigationBarUtils;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.telvolio.webapp.utils.ResourceUtils;
import com.telvolio.webapp.utils.SplashCountDownTimer;
import com.telvolio.webapp.video.TexureviewVideo;
import com.telvolio.webapp.video.VideoListener;
import com.telvolio.webapp.views.GuideViewPager;
import com.telvolio.webapp.anim.AnimationStyleProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens for clicks, for video player callbacks through VideoListener, and for the guide pager's
 * last-page touch; every one of these paths ends in finishSplash or showGuidePages.
 */
public class SplashFragment extends DialogFragment implements View.OnClickListener, VideoListener, GuideViewPager.LastPageListener {

  private View splashView;
  private ImageView adImage;
  private TextView skipButton;
  private GuideViewPager guideViewPager;
  private TexureviewVideo adVideo;
  private Context context;

  private AdveMode adMode;
  private Threeparty threePartyAd;

  /**
   * Selects the ad source: 1 after a "bslAd" event, 2 after a "threeAd" event, 0 when no ad
   * arrived.
   */
  private int adType = 0;  // 0, 1 ,2

  /**
   * Splash length in milliseconds, taken from appConfig.splashTime; for example "3" gives 3000.
   */
  private long displayDelay;
  private long adDelay;  // 广告延时
  private long skipDelay;

  /**
   * Version code stored under "isfirst". When it differs from the running version, this launch
   * counts as the first run of that version.
   */
  private int savedVersionCode;


  private List<String> guideImages;
  private AppConfig appConfig;
  private SplashCountDownTimer splashCountDown;
  /**
   * Drawable ids for the guide pages, in guideImages order. The adapter reads these to build its
   * pages.
   */
  private List<Integer> pageResIds = new ArrayList<>();

  private boolean isVideoAd = false;

  /**
   * Set when the countdown or the video ends before GlobalState.pageLoaded. A later "dismiss"
   * event then finishes the splash.
   */
  private boolean skipPending = false;

  private Timer skipTimer;

  /**
   * Time of the last accepted last-page touch. It starts at 0, so the first touch always passes
   * the 2000 ms check in onTouchLast.
   */
  private long lastClickTime;

  /**
   * Copied from the "bslAd" message arg. A value of 1 makes finishSplash post "downloadAd".
   */
  private int adFlag = 0;

  /**
   * Makes the mode-1 countdown end in the guide pages even when guideAlways is off.
   */
  private boolean forceShowGuide = false;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    context = getActivity();
    setCancelable(false);

    appConfig = AppConfig.getInstance(getActivity());

    // "FirstInstall" goes from empty to "1" on the first launch, then to "0" on the next, and
    // stays "0" after that.
    if (TextUtils.isEmpty((String) PrefUtils.get(getActivity(), "FirstInstall", ""))) {
      PrefUtils.put(getActivity(), "FirstInstall","1");
    } else if ("1".equals(PrefUtils.get(getActivity(), "FirstInstall", ""))) {
      PrefUtils.put(getActivity(), "FirstInstall","0");
    }

    // Starts the filter service only if it is not already running, passing the saved "filter_vno"
    // (default "0") as the "vno" extra.
    if(!AppUtils.isServiceRunning(getActivity(), UpdateFilterIpService.class)){
      String vno = (String) PrefUtils.get(getActivity(), "filter_vno", "0");
      Intent service = new Intent(getActivity(), UpdateFilterIpService.class);
      service.putExtra("vno", vno);
      getActivity().startService(service);
    }

    if(!AppUtils.isServiceRunning(getActivity(), CacheClearService.class) && appConfig.cacheClearEnabled) {
      Intent service = new Intent(getActivity(), CacheClearService.class);
      getActivity().startService(service);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // An animation value of 0 keeps the default window animation.
    if(appConfig.splashAnimation != 0) {
      getDialog().getWindow().getAttributes().windowAnimations = new AnimationStyleProvider().getStyle(appConfig.splashAnimation);
    }

    View view = inflater.inflate(R.layout.fragment_splash, container, false);

    initViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    Window window = getDialog().getWindow();
    // The feature has to be requested before the dialog content is set, which happens inside
    // super.onActivityCreated; calling it afterwards throws.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    super.onActivityCreated(savedInstanceState);
    window.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), android.R.color.transparent));

    int windowHeight = NavigationBarUtils.getWindowHeight(getActivity());

    // A height of 0 falls back to full height.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, windowHeight==0?WindowManager.LayoutParams.MATCH_PARENT:windowHeight);

    // Lays the content out behind the status and navigation bars and makes both bars transparent,
    // so the splash image fills the whole screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0及以上 5.0以上版本，去除底部虚拟导航栏半透明效果
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.TRANSPARENT);//设置状态栏为透明颜色
      window.setNavigationBarColor(Color.TRANSPARENT);//设置导航栏为透明颜色

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      //5.0以下 4.4以上版本，去除底部虚拟导航栏半透明效果
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | layoutParams.flags);
    }
  }

  private void initViews(View view) {
    // Registered here and unregistered in onDestroy. Ad results and "dismiss" are received only
    // while the fragment exists.
    EventBus.getDefault().register(this);
    splashView = view.findViewById(R.id.splashView);
    skipButton = (TextView) view.findViewById(R.id.btnSkip);
    skipButton.getBackground().setAlpha(100);
    skipButton.setOnClickListener(this);
    adImage = (ImageView) view.findViewById(R.id.ivAdvertisement);
    adImage.setOnClickListener(this);
    guideViewPager = (GuideViewPager) view.findViewById(R.id.page);
    adVideo = (TexureviewVideo) view.findViewById(R.id.video);
    adVideo.setOnClickListener(this);

    // Integer.parseInt throws NumberFormatException if splashTime is not a whole number. The
    // product is an int, then widened to long.
    displayDelay = Integer.parseInt(appConfig.splashTime) * 1000;



    savedVersionCode = (int) PrefUtils.get(context, "isfirst", 0);

    // When ads are enabled, no countdown starts until onSplashEvent receives "bslAd", "threeAd" or
    // "adError", unless checkAndDownloadAd finds no network.
    if (appConfig.adEnabled) {
      checkAndDownloadAd();
    } else {
      chooseAdDisplay();
    }

  }


  /**
   * The event strings are checked one after another, not as exclusive branches. A message whose
   * event is empty or null matches none of them.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSplashEvent(EventBusMessage message) {

    // bslAd 广告
    if (!TextUtils.isEmpty(message.event) && message.event.equals("bslAd")) {
      adType = 1;
      adFlag = message.arg;
      adMode = (AdveMode) message.getObject();
      chooseAdDisplay();
    }

    // 第三方广告
    if (!TextUtils.isEmpty(message.event) && message.event.equals("threeAd")) {
        adType = 2;
      threePartyAd = (Threeparty) message.getObject();
        chooseAdDisplay();
    }

    // 广告加载失败
    if (!TextUtils.isEmpty(message.event) && message.event.equals("adError")) {
        // When the ad fails on a new version, the guide is forced and the version is saved. The
        // mode-1 countdown then shows the guide if guideEnabled is true.
        if (AppUtils.getVersionCode(context) != savedVersionCode) {
          forceShowGuide = true;
          PrefUtils.put(context, "isfirst", AppUtils.getVersionCode(context));
        }
      startCountDown(1, displayDelay);
    }

    if (!TextUtils.isEmpty(message.event) && message.event.equals("dismiss")) {
      // 主页面加载完成
      if (skipPending) {
        finishSplash();
      }

    }
  }

  /**
   * This is the only place, besides "adError", that saves the version code. That makes the guide a
   * once-per-version event; later launches of the same version go straight to showAd.
   */
  private void chooseAdDisplay() {
    //校验当前版本与带保存版本，不是第一次运行，则显示splash + adv
    if (AppUtils.getVersionCode(context) != savedVersionCode) {
      PrefUtils.put(context, "isfirst", AppUtils.getVersionCode(context));

      // A third-party ad is shown first even on a new version. forceShowGuide makes the guide
      // follow when its countdown finishes.
      if (adType == 2) {
        forceShowGuide = true;
        showAd();
      } else {
        //判断引导页是否进入后台设置了引导页
        if (appConfig.guideEnabled) {
          if (appConfig.guidePages !=null) {
            guideImages = appConfig.guidePages.getItem();
          }
          if (guideImages != null && !guideImages.isEmpty()) {
            // Splash mode "1" fades the splash background to transparent, 800 ms later, behind the
            // guide or the ad.
            if (appConfig.splashMode.equals("1")) {
              hideSplashBackground();
            }
            showGuidePages();
          } else {
            showAd();
          }
        } else {
          showAd();
        }
      }
    } else {
      showAd();
    }
  }

  /**
   * 根据adType来显示广告
   */
  private void showAd() {

    // Mode "0" shows the ad at once for the longer of the two delays. Any other mode first runs a
    // mode-0 countdown of displayDelay, and that countdown's onFinish then shows the ad for
    // adDelay.
    if (adType == 1 && adMode != null) {
      adDelay = adMode.getDatas().getAd_delay_time();
      if (appConfig.splashMode.equals("0")) {
        // Takes the larger delay, for example displayDelay 3000 and adDelay 5000 give skipDelay
        // 5000.
        skipDelay = displayDelay < adDelay ? adDelay : displayDelay;
        showAdContent(skipDelay);
      } else {
        // 广告显示前，先按 splash 时长倒计时
        startCountDown(0, displayDelay);
      }
    } else if (adType == 2 && threePartyAd != null) {
      // The third-party delay is a string, so a non-numeric value makes parseInt throw here.
      adDelay = Integer.parseInt(threePartyAd.getAd_delay_time());
      if (appConfig.splashMode.equals("0")) {
        adImage.setVisibility(View.VISIBLE);
        Glide.with(context).load(threePartyAd.getAd_pic()).apply(new RequestOptions().dontAnimate()).into(adImage);
        skipDelay = displayDelay < adDelay ? adDelay : displayDelay;
        startCountDown(1, skipDelay);
      } else {
        startCountDown(0, displayDelay);
      }
    } else {
      // With no usable ad, this is the plain splash: a mode-1 countdown of displayDelay.
      startCountDown(1, displayDelay);
    }

  }

  /**
   * 显示广告。
   * @param delay 倒计时时长
   */
  private void showAdContent(long delay) {
    // Ads turned off, or no ad data, ends the splash at once, skipping any guide.
    if (!appConfig.adEnabled || adMode == null) {
      finishSplash();
      return;
    }
    // 如果直接在pref中存在广告图片或广告视频路径，则直接显示到界面，不必等待延迟时间之后显示
    if (!TextUtils.isEmpty((String) PrefUtils.get(context, "advName", ""))) {
      // The "advName" preference holds the local path of the downloaded image or video.
      final String filePath = (String) PrefUtils.get(context, "advName", "");
      // If external storage is not mounted, the plain splash countdown runs instead.
      if (!(Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(context.getExternalCacheDir())))) {
        startCountDown(1, displayDelay);
        return;
      }

      // A video starts no countdown. Ending is driven by the player callbacks onPrepared,
      // onProgress and initError, and by the skip button.
      if (adMode.getDatas().getIs_video() == 1) {
        isVideoAd = true;
        adVideo.setVisibility(View.VISIBLE);
        adVideo.setUrl(filePath);
        adVideo.setListener(this);
      } else {
        adImage.setVisibility(View.VISIBLE);
        try {
          File file = new File(filePath);
          // A missing file falls back to the plain splash countdown instead of an empty ad.
          if (!file.exists()) {
            startCountDown(1, displayDelay);
            return;
          }
          Glide.with(SplashFragment.this).load(file).apply(new RequestOptions().dontAnimate()).into(adImage);
          startCountDown(1, delay);
          if (appConfig.splashMode.equals("1")) {
            hideSplashBackground();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    } else {
      // With no cached path, the ad view is shown without loading anything, and only the countdown
      // runs.
      adImage.setVisibility(View.VISIBLE);
      startCountDown(1, delay);
    }
  }

  // 显示引导页

  private void showGuidePages() {

    // Reloads the page names so the guide also works when reached from the countdown or the skip
    // button. With no names it finishes instead.
    if (appConfig.guidePages!=null) {
      guideImages = appConfig.guidePages.getItem();
    }

    if (guideImages == null || (guideImages != null && guideImages.isEmpty())) {
      finishSplash();
      return;
    }
    if ((adVideo != null && adVideo.getVisibility() == View.VISIBLE)) {
      adVideo.setVisibility(View.GONE);
    }
    if (adImage.getVisibility() == View.VISIBLE) {
      adImage.setVisibility(View.GONE);
    }
    skipButton.setVisibility(View.GONE);

    guideViewPager.setVisibility(View.VISIBLE);

    // A name with no matching drawable still adds whatever id ResourceUtils returns.
    for (String name : guideImages) {
      int resId = ResourceUtils.getDrawableId(context, name);
      pageResIds.add(resId);
    }

    GuidePagerAdapter adapter = new GuidePagerAdapter();
    guideViewPager.setAdapter(adapter);
    guideViewPager.setLastPageListener(this);
    // Keeps every page alive offscreen, so pages are not rebuilt while swiping.
    guideViewPager.setOffscreenPageLimit(pageResIds.size());

  }

  private void checkAndDownloadAd() {

    // When getNetworkType returns 0, or ads are disabled, display is decided at once without the
    // download service.
    if (NetworkUtils.getNetworkType(context) == 0 || !appConfig.adEnabled) {
     chooseAdDisplay();
    } else {
      // 启动服务，获取广告。
      DownloadAdveService.start(getActivity());
    }
  }

  /**
   * 启动计时器
   */
  private void startCountDown(final int mode, long timeDelay) {

    // Adds 500 ms to the length and ticks every second. The mode decides whether the finish shows
    // an ad (0) or ends the splash (1).
    splashCountDown = new SplashCountDownTimer(timeDelay+500, 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
        //只显示跳过按钮
        if (mode == 1) {

          // A third-party ad in mode "1" hides the splash background once its countdown is
          // running.
          if (adType ==2 && appConfig.splashMode.equals("1")) {
            hideSplashBackground();
          }

          if (appConfig.showSkipButton) {
            skipButton.setVisibility(View.VISIBLE);
          }
        } else {
          skipButton.setVisibility(View.GONE);
        }
        if (appConfig.showSkipButton) {
          // Rounds the remaining seconds, so 2600 ms left shows "3s跳过".
          skipButton.setText(Math.round(millisUntilFinished/1000.0)+"s跳过");
        }

      }

      @Override
      public void onFinish() {
        if (mode == 0) {

          // Mode 0 has only shown the splash so far. This switches to the ad, and for a
          // third-party ad it starts a mode-1 countdown of adDelay.
          if (adType == 1) {
            showAdContent(adDelay);
          } else if (adType == 2){
            adImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(threePartyAd.getAd_pic()).apply(new RequestOptions().dontAnimate()).into(adImage);
            startCountDown(1, adDelay);
          }
        } else {
          // Order matters here: the guide wins over finishing, and finishing happens only if the
          // main page has already loaded. Otherwise the splash waits for "dismiss" or the fallback
          // timer.
          if (appConfig.guideEnabled && (appConfig.guideAlways || forceShowGuide)) {
            showGuidePages();
          } else if (GlobalState.pageLoaded){
              finishSplash();
          } else {
            skipPending = true;
            if (appConfig.showSkipButton) {
              skipButton.setText("跳过");
            }
            startSkipTimer();
          }
        }
      }
    };
    splashCountDown.start();
  }

  private void startSkipTimer() {
    TimerTask skipTask = new TimerTask() {
      @Override
      public void run() {
          // The task runs on the Timer's own thread, so finishSplash is posted to the main-thread
          // handler before it touches views.
          MainThreadHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
              finishSplash();
            }
          });
      }
    };
    skipTimer = new Timer();
    int duration;
    // A negative splashTimeout means 10 seconds; for example 4 schedules the finish after 4000 ms.
    if (appConfig.splashTimeout < 0) {
        duration = 10;
    } else {
        duration = appConfig.splashTimeout;
    }
    skipTimer.schedule(skipTask, duration * 1000);
  }

  /**
   * 延迟 800ms 后将 splash 背景设为透明
   */
  private void hideSplashBackground() {
    // Delayed by 800 ms so the ad or guide has time to appear before the background is cleared.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        splashView.setBackgroundResource(android.R.color.transparent);
      }
    },800);
  }

  /**
   * Reached from the countdown, the fallback timer, the skip button, ad clicks, the last guide
   * page and the video callbacks.
   */
  private void finishSplash() {
    if (skipTimer != null) {
      skipTimer.cancel();
    }
    GlobalState.splashFinished = true;
    // "downloadAd" is posted only for a first-party ad whose message arg was 1. "checkUp" is
    // posted every time, before the dialog is dismissed.
    if (adType == 1 && adFlag == 1) {
      EventBusMessage downloadAdMessage = new EventBusMessage();
      downloadAdMessage.event = "downloadAd";
      EventBus.getDefault().post(downloadAdMessage);
    }
    EventBusMessage message = new EventBusMessage();
    message.event = "checkUp";
    EventBus.getDefault().post(message);
    dismiss();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSkip:

          // A video ad has no countdown to cancel, so only the player is stopped. An image ad's
          // countdown is cancelled so its onFinish cannot run afterwards.
          if (isVideoAd) {
              adVideo.stop();
          } else {
              if (splashCountDown != null) {
                  splashCountDown.cancel();
              }

              adImage.setVisibility(View.GONE);
              skipButton.setVisibility(View.GONE);
          }
          // 如果配置了引导页，跳过之后，进入引导页
          if (appConfig.guideAlways && appConfig.guideEnabled) {
              showGuidePages();
          } else {
              finishSplash();
          }

        break;
      // The image and video share one click path. A first-party ad with an empty ad_url ignores
      // the click and keeps the splash showing.
      case R.id.ivAdvertisement:
      case R.id.video:
        // 广告点击进入相关页面
        if (adType == 1 && adMode != null) {

          String adUrl = adMode.getDatas().getAd_url();
          if (TextUtils.isEmpty(adUrl)) {
            return;
          } else {
            Intent intent = new Intent(context, WebActivity.class);
            Bundle data = new Bundle();
            data.putString("url", adUrl);
            intent.putExtras(data);
            startActivity(intent);
            finishSplash();
          }


        } else if (adType == 2 && threePartyAd != null) {

          // The third-party click is reported through "clickAd" before its page opens. Unlike the
          // first-party path, its URL is not checked for emptiness.
          EventBusMessage message = new EventBusMessage();
          message.event = "clickAd";
          message.setObject(threePartyAd);
          EventBus.getDefault().post(message);
          // 点击三方广告图，进入广告页面

          Intent intent = new Intent(context, WebActivity.class);
          Bundle data = new Bundle();
          data.putString("url", threePartyAd.getAd_url());
          intent.putExtras(data);
          startActivity(intent);
          finishSplash();

        }
        break;
    }

  }

  @Override
  public void onTouchLast() {
    // Acts only on the last page, and at most once per 2000 ms, so repeated touches cannot call
    // finishSplash twice.
    if ((guideViewPager.getCurrentItem() + 1) == guideViewPager.getAdapter().getCount()) {

      if (System.currentTimeMillis() - lastClickTime > 2000) {
        lastClickTime = System.currentTimeMillis();
        finishSplash();
      }
    }
  }

  @Override
  public void onPrepared(final MediaPlayer mp) {

    // Shows the skip label without seconds, because video playback has no countdown.
    if (appConfig.showSkipButton) {
      skipButton.setVisibility(View.VISIBLE);
      skipButton.setText("跳过");
    }
    //启动播放器
    adVideo.start();

    if (appConfig.splashMode.equals("1")) {
      // 隐藏背景
      hideSplashBackground();
    }
  }

  @Override
  public void onCompletion(final MediaPlayer mp) {

  }

  @Override
  public void onError(final MediaPlayer mp, final int what, final int extra) {


  }

  @Override
  public void onProgress(final int msec) {
    // A reported position of 0 ends the video ad the same way a mode-1 countdown ends: guide,
    // finish, or wait for the page. The fallback timer is started only once.
    if (msec == 0) {
        if ((appConfig.guideAlways && appConfig.guideEnabled)) {
            adVideo.stop();
            showGuidePages();
        } else if (GlobalState.pageLoaded) {
            finishSplash();
        } else {
          skipPending = true;
            if (skipTimer == null) {
                startSkipTimer();
            }
        }

    }
  }

  /**
   * If the player fails to set up, the guide is shown if guideAlways is on; otherwise the splash
   * finishes.
   */
  @Override
  public void initError() {
      if ((appConfig.guideAlways && appConfig.guideEnabled)) {
          showGuidePages();
      } else {
          finishSplash();
      }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only a video ad is paused and resumed with the fragment. Image ads keep their countdown
    // running.
    if (isVideoAd) {
      if (adVideo.isPlaying()) {
        adVideo.pause();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (isVideoAd) {
      adVideo.start();
    }
  }

  /**
   * Cancels both timers so no callback touches views after destruction, then ends EventBus
   * delivery.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (splashCountDown!=null) {
      splashCountDown.cancel();
    }
    if (skipTimer != null) {
      skipTimer.cancel();
    }
    EventBus.getDefault().unregister(this);
  }

  /**
   * Builds one full-screen ImageView per id in pageResIds and uses the view itself as the page
   * key.
   */
  class GuidePagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
      return createImageView(container, position);
    }

    @Override
    public int getCount() {
      return pageResIds.size();
    }

    public View createImageView(final ViewGroup container, final int position) {
      ImageView imageView = new ImageView(context);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      Glide.with(context).load((Object) pageResIds.get(position)).apply(new RequestOptions().dontAnimate()).into(imageView);
      return imageView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      // The key returned by instantiateItem is the ImageView itself, so identity comparison is
      // enough.
      return view == object;
    }

  }

}
