/*
 * Runs the launch sequence before MainActivity. When the stored version code differs, it shows
 * guide pages or a first-run countdown. Otherwise it loads the cached advert description and shows
 * an image or video advert alongside a countdown. A one-second Timer decrements the static
 * launcherTime and posts the seconds left to countdownHandler. The handler updates the skip label
 * and, at one second, picks the next screen. For video adverts, progress callbacks feed the same
 * handler, and completion or an init error moves on. It also starts the advert download, filter
 * update and cache-clear services.
 */
package com.telvolio.webapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telvolio.webapp.anim.AnimationStyleProvider;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.service.CacheClearService;
import com.telvolio.webapp.service.DownloadAdveService;
import com.telvolio.webapp.service.UpdateFilterIpService;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.JsonUtils;
import com.telvolio.webapp.utils.LoadingDialog;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.MainThreadHandler;
import com.telvolio.webapp.utils.NetworkUtils;
import com.telvolio.webapp.utils.PrefUtils;
import com.telvolio.webapp.utils.ResourceUtils;
import com.telvolio.webapp.video.TexureviewVideo;
import com.telvolio.webapp.video.VideoListener;
import com.telvolio.webapp.views.GuideViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity implements
        View.OnClickListener,
        VideoListener,
        GuideViewPager.LastPageListener {

    private AppConfig config;
    private GuideViewPager guidePager;
    private ImageView adImage;
    private TexureviewVideo videoView;

    /**
     * Remaining countdown in milliseconds. It is static, so it outlives this activity instance
     * within the process. Each timer tick subtracts 1000.
     */
    public static long launcherTime;

    /**
     * Version code stored under "isfirst" when a first-run flow last completed; it is 0 when
     * nothing was stored.
     */
    private int savedVersion;
    /**
     * Advert display time from the cached data. It is set to -1 for video adverts, so the
     * handler's adDelayTime > 0 check never passes for them.
     */
    private long adDelayTime;
    /**
     * Set false only in showAdContent, right before videoView is assigned. After that, skip,
     * onPause and onResume act on the video instead of the timer.
     */
    private boolean useTimer = true;
    private boolean adEnabled;
    private boolean guideEnabled;
    /**
     * "0" shows the advert during the launch countdown. The handler turns "1" into "2" once the
     * first countdown ends.
     */
    private String adMode;
    private AdveMode adInfo;
    private TextView skipButton;
    private List<String> guideImages;
    /**
     * Drawable ids resolved from guideImages, in order; the guide adapter takes its page count and
     * images from here.
     */
    private List<Integer> ids = new ArrayList<>();

    private Timer timer;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = AppConfig.getInstance(getApplicationContext());
        setContentView(R.layout.activity_splash);
        new LoadingDialog(this, true);

        skipButton = (TextView) findViewById(R.id.btnSkip);
        // Alpha 100 out of 255 leaves the skip button background partly transparent.
        skipButton.getBackground().setAlpha(100);
        skipButton.setOnClickListener(this);

        savedVersion = (int) PrefUtils.get(SplashActivity.this, "isfirst", 0);
        adEnabled = config.adEnabled;
        guideEnabled = config.guideEnabled;
        adMode = config.adMode;
        adImage = (ImageView) findViewById(R.id.ivAdvertisement);

        // A differing code means the first launch after an install or upgrade, so the first-run
        // path runs and the advert path below is skipped.
        if (AppUtils.getVersionCode(this) != savedVersion) {
            showNextScreen(1);
        } else if (AppUtils.getVersionCode(this) == savedVersion) {
            loadAdState();
            if (adEnabled && adMode.equals("0")) {
                showAdContent();
            }
            // && binds tighter than ||, so the second test is (adInfo != null && is_video == 0). A
            // null adInfo short-circuits at the first test, before getDatas is reached.
            if (adInfo == null || adInfo != null && adInfo.getDatas().getIs_video() == 0 || TextUtils.isEmpty((String) PrefUtils.get(SplashActivity.this, "advName", "")) || videoView == null) {
                // 没有广告、广告为图片、没拿到广告文件名或视频未播放时走倒计时
                if (launcherTime <= 0 && !adEnabled) {
                    // launcherTime is at most 0 here, so goToMain adds its 200 ms delay.
                    goToMain();
                } else {
                    startCountdown();
                }
            }
        }

        // The advert download runs whenever adverts are on and a network type other than 0 is
        // reported, whichever path ran above.
        if (adEnabled && NetworkUtils.getNetworkType(this) != 0) {
            startAdDownload();
        }

        // The filter service starts only when not already running. It receives the last stored
        // "filter_vno", or "0" if none is stored.
        if (!AppUtils.isServiceRunning(this, UpdateFilterIpService.class)) {
            String vno = (String) PrefUtils.get(SplashActivity.this, "filter_vno", "0");
            Intent intent = new Intent(SplashActivity.this, UpdateFilterIpService.class);
            intent.putExtra("vno", vno);
            startService(intent);
        }

        if (!AppUtils.isServiceRunning(this, CacheClearService.class) && config.cacheClearEnabled) {
            startService(new Intent(this, CacheClearService.class));
        }
    }

    /**
     * versionState 1 comes from onCreate on a version change; 0 comes after the advert, a skip or
     * a video error. With guides on, the pager is shown when pages are configured, and a missing
     * or empty list falls back to the countdown flow. With guides off, 1 runs the countdown flow
     * and 0 goes straight to main.
     */
    private void showNextScreen(int versionState) {
        if (guideEnabled) {
            if (config.guidePages != null) {
                guideImages = config.guidePages.getItem();
            }
            if (guideImages == null || (guideImages != null && guideImages.isEmpty())) {
                startSplashFlow();
            } else {
                showGuide();
            }
        } else {
            if (versionState == 1){ // 不存在引导页签时，第一次进入直接进行加载广告页签
                startSplashFlow();
            } else {
                goToMain();
            }
        }
    }

    private void startSplashFlow() { // 加载广告信息并执行启动页签加载广告，进入首页前的倒计时广告，跳过广告按钮
        loadAdState();
        if (adEnabled && AppConfig.getInstance(this).adMode.equals("0")) {
            skipButton.setVisibility(View.VISIBLE);
        }
        // The version is stored right after the countdown starts. The next launch therefore takes
        // the advert path even if this one is left early.
        startCountdown();
        PrefUtils.put(SplashActivity.this, "isfirst", AppUtils.getVersionCode(this)); // 把最新一次安装进入首页的版本号存起来
    }

    /**
     * Sets launcherTime from the configured seconds. When adverts are on, it then parses the
     * cached advert JSON into adInfo and adDelayTime.
     */
    private void loadAdState() {
        //拿到启动时倒计时时间
        String adLaunchDelay = config.adDelaySeconds;
        if (!TextUtils.isEmpty(adLaunchDelay)) {
            try {
                // For example, "3" gives 3000 ms. A negative result is ignored, and a non-numeric
                // string only logs, leaving launcherTime as it was.
                int delayMillis = Integer.parseInt(adLaunchDelay) * 1000;
                if (delayMillis >= 0){
                    launcherTime = delayMillis;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (adEnabled) {
            try {
                String advObject = (String) PrefUtils.get(SplashActivity.this, "advObject", "");
                if (!TextUtils.isEmpty(advObject)) {
                    adInfo = (AdveMode) JsonUtils.fromJson(advObject);
                    // ad_delay_time is compared with launcherTime and later divided by 1000 in the
                    // handler, so it is used as milliseconds.
                    adDelayTime = adInfo.getDatas().getAd_delay_time();
                } else {
                    adDelayTime = 0l;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (adInfo != null) {
                if (adInfo.getDatas().getIs_video() == 0) { // 不是视频
                    if (AppConfig.getInstance(SplashActivity.this).adMode.equals("0")) {
                        // 并且是启动时加载，则要判断启动时倒计时和广告展示时倒计时那个长，选择较长的一个
                        launcherTime = launcherTime >= adDelayTime ? launcherTime : adDelayTime;
                    }
                } else if (adInfo.getDatas().getIs_video() == 1)
                    adDelayTime = -1l; // 视频广告不使用固定的展示时长
            }
        }
    }

    /**
     * This repeats the network and advert checks from onCreate, so it does nothing when either
     * fails.
     */
    private void startAdDownload() {
        if (NetworkUtils.getNetworkType(this) != 0) {
            if (adEnabled) {
                DownloadAdveService.start(this);
            }
        }
    }

    /**
     * Hides any advert image, video and skip button, then resolves each guide image name to a
     * drawable id for the pager. onTouchLast ends the flow from the last page.
     */
    public void showGuide() {
        guidePager = (GuideViewPager) findViewById(R.id.page);
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.setVisibility(View.GONE);
        }
        if (adImage.getVisibility() == View.VISIBLE) {
            adImage.setVisibility(View.GONE);
        }
        skipButton.setVisibility(View.GONE);
        guidePager.setVisibility(View.VISIBLE);
        int id;
        for (String name : guideImages) {
            id = ResourceUtils.getDrawableId(this, name);
            ids.add(id);
        }
        GuidePagerAdapter adapter = new GuidePagerAdapter();
        guidePager.setAdapter(adapter);
        guidePager.setLastPageListener(this);
        // The offscreen limit equals the page count, so created guide pages are kept while the
        // user swipes.
        guidePager.setOffscreenPageLimit(ids.size());
    }

    private void showAdContent() {
        if (adEnabled) {
            if (adInfo == null) return;
            // With no stored file name, the advert image and skip button are only made visible;
            // nothing is loaded into the image.
            if (TextUtils.isEmpty((String) PrefUtils.get(SplashActivity.this, "advName", ""))) {
                adImage.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
            } else {
                String advName = (String) PrefUtils.get(SplashActivity.this, "advName", "");
                if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(getExternalCacheDir()))) { // 外部存储未挂载时不展示广告
                    return;
                }
                // A video advert turns off the timer path and makes this activity the video
                // listener. From then on, video callbacks drive the skip label and the exit.
                if (adInfo.getDatas().getIs_video() == 1) {
                    useTimer = false;
                    videoView = (TexureviewVideo) findViewById(R.id.video);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setUrl(advName);
                    videoView.setListener(this);
                } else {
                    adImage.setVisibility(View.VISIBLE);
                    try {
                        File file = new File(advName);
                        // A missing image file returns before the click handler and skip button
                        // are set.
                        if (!file.exists()){
                            return;
                        }
                        Glide.with(this).load(file).apply(new RequestOptions().dontAnimate()).into(adImage);
                        // Tapping the image opens the advert url through onClick.
                        adImage.setOnClickListener(this);
                        skipButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * msg.what carries the seconds left, from the timer or from video progress. The no-argument
     * Handler binds to the main thread that constructs the activity, so the view changes below run
     * there and not on the Timer's thread.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int time = msg.what;
            LogUtils.debug("time:   " + time);
            // In mode "0" this shows the advert partway through the countdown. With adDelayTime
            // 5000, it appears on the tick that reports 5 seconds left.
            if (AppConfig.getInstance(SplashActivity.this).adMode.equals("0") && time == adDelayTime / 1000 && adDelayTime > 0) {
                // 启动时展示模式下，广告展示时长大于0时展示广告内容
                showAdContent();
            }
            // The skip button is hidden at 0. While time is positive, it is shown in modes "0" and
            // "2", or whenever adverts are off.
            if (time == 0) {
                skipButton.setVisibility(View.GONE);
            }else if (time > 0){
                if (adEnabled){
                    if (adMode.equals("0") || adMode.equals("2")){
                        skipButton.setVisibility(View.VISIBLE);
                    }
                }else {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
            skipButton.setText(time + "s 跳过");

            // A value of 1 marks the end. The timer sends 1 on the last full second and again on
            // each tick while launcherTime is exactly 0.
            if (time == 1) {
                if (adInfo != null && adInfo.getDatas().getIs_video() != 0 && videoView != null){
                    // 视频广告的跳转由视频回调处理
                    return;
                }
                // Cancelling stops further ticks; the mode "1" branch below then starts a new
                // timer for the advert.
                if (timer != null){
                    timer.cancel();
                }
                // In mode "1", the first countdown is the launch wait. On an unchanged version, a
                // second countdown of ad_delay_time then runs with the advert shown. On a changed
                // version, the advert is skipped.
                if (adInfo != null && adEnabled && adMode.equals("1")) { // 展示的是图片广告
                    if (AppUtils.getVersionCode(SplashActivity.this) == savedVersion) { // 版本没有更新
                        adMode = "2";// 图片展示结束，修改广告加载的模式
                        showAdContent();
                        launcherTime = adInfo.getDatas().getAd_delay_time(); // 图片广告展示结束，修改倒计时时长为广告展示的时间长度
                        startCountdown();
                    } else {
                        if (config.showGuideAfterAd) {
                            showNextScreen(0);
                        } else {
                            goToMain();
                        }
                    }
                } else {
                    if (config.showGuideAfterAd) {
                        showNextScreen(0);
                    } else {
                        goToMain();
                    }
                }
            }
        }
    };

    /**
     * Each call creates a new Timer whose task runs immediately and then every second.
     */
    private void startCountdown() {
        timer = new Timer();
        //设置一秒刷新一次
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Tracing 3500 gives ticks of 3, 2 and 1, leaving 500. A leftover between 1 and
                // 999 matches neither branch, so no more messages are sent.
                if (SplashActivity.launcherTime >= 1000) {
                    int time = (int) (launcherTime / 1000);
                    //每次请求减小一秒钟
                    SplashActivity.launcherTime -= 1000;
                    if (countdownHandler != null) {
                        countdownHandler.sendEmptyMessage(time);
                    }
                } else if (SplashActivity.launcherTime == 0) {
                    if (countdownHandler != null) {
                        countdownHandler.sendEmptyMessage(1);
                    }
                }
            }
        };
        //时间间隔1秒，立即开始执行
        timer.schedule(task, 0, 1000);
    }

    /**
     * Posts the switch to MainActivity through the main-thread handler, adds 200 ms when
     * launcherTime is below 1, then finishes and applies the configured transition style.
     */
    private void goToMain() {
        int delay = 0;
        if (launcherTime < 1){
            delay = 200;
        }
        MainThreadHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

                //设置动画
                new AnimationStyleProvider().apply(config.animationStyle, SplashActivity.this);
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // useTimer is false only once videoView has been assigned, so videoView is set whenever
        // this branch is reached.
        if (!useTimer && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!useTimer) {
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks, but the static launcherTime keeps whatever time
        // remained.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        ids.clear();
        ids = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the advert with a non-empty ad_url stops the countdown, opens WebActivity
            // with that url and finishes the splash.
            case R.id.ivAdvertisement:
                if (adInfo != null) {
                    String url = adInfo.getDatas().getAd_url();
                    if (TextUtils.isEmpty(url)){
                        return;
                    }
                    if (timer != null){
                        timer.cancel();
                    }
                    Intent intent = new Intent(this, WebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.btnSkip:
                if (useTimer) {
                    if (timer != null) {
                        timer.cancel();
                    }
                } else {
                    videoView.stop();
                }
                skipButton.setVisibility(View.GONE);
                // A null handler drops later timer and video-progress messages. When guides follow
                // the advert, onCompletion treats it as an earlier skip.
                countdownHandler = null;
                if (config.showGuideAfterAd) {
                    showNextScreen(0);
                } else {
                    goToMain();
                }
                break;
        }
    }

    @Override
    public void onTouchLast() {
        // Acts only on the last page, for example index 2 of 3. It stores the current version so
        // the guide is not shown on the next launch.
        if (guidePager.getCurrentItem() + 1 == guidePager.getAdapter().getCount()) {
            PrefUtils.put(SplashActivity.this, "isfirst", AppUtils.getVersionCode(SplashActivity.this));
            goToMain();
        }
    }

    // 广告页展示广告视频的代理方法

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The skip button appears once the video is ready, and playback starts.
        skipButton.setVisibility(View.VISIBLE);
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // For a video advert, completion ends the splash the same way the countdown's end branch
        // does.
        if (adInfo.getDatas().getIs_video() == 1){ //广告是视频时，播放完成才去处理倒计时情况
            if (timer != null  ){
                timer.cancel();
            }
            if (config.showGuideAfterAd) {
                if (countdownHandler == null){
                    return;
                }
                showNextScreen(0);
            } else {
                goToMain();
            }
        }
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        LogUtils.error("video error");
    }

    @Override
    public void onProgress(int progress) {
        // Progress values go to the countdown handler as if they were seconds left, so they drive
        // the skip label.
        if (countdownHandler != null) {
            countdownHandler.sendEmptyMessage(progress);
        }
    }

    @Override
    public void initError() {
        // A video that fails to initialise falls back to the same exit as the skip button.
        if (timer != null){
            timer.cancel();
        }
        if (config.showGuideAfterAd) {
            showNextScreen(0);
        } else {
            goToMain();
        }
    }

    /**
     * Builds one full-screen image page per drawable id, loaded through Glide. instantiateItem
     * returns the view itself, so isViewFromObject matches by identity and destroyItem removes
     * that view.
     */
    class GuidePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createGuideView(container, position);
        }

        public View createGuideView(ViewGroup container, int position) {
            ImageView imageView = new ImageView(SplashActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Glide.with(SplashActivity.this).load((Object) ids.get(position)).apply(new RequestOptions().dontAnimate()).into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return ids.size();
        }
    }
}
