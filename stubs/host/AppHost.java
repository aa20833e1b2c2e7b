// The start (README): runs the app in Robolectric, its host, and plays the user and the page.
// mvn -q test -Dtest=AppHost [-Dstart=ActivityClass|uri] [-Dpage=FILE]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telvolio.webapp.DeviceContacts;
import com.telvolio.webapp.FileInput;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.activity.SplashActivity;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private final Set<String> notes = new HashSet<>();
    // requests: own screens started for a result, by screen; outside: the other app each screen last started for one
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>(), outside = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Intent first;
    private Application app;
    private DeviceContacts contacts;
    private JsResult script;
    private int toasts, broadcasts, startIds, posted;
    private String lastUrl;
    private PopupWindow lastPopup;
    private String lastState;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device: its shared storage at /storage/emulated/0 with a Download folder, its contacts
        File storage = new File(app.getFilesDir(), "storage/emulated/0");
        new File(storage, Environment.DIRECTORY_DOWNLOADS).mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        contacts = Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
        // its ringer volume and default notification sound, and the players that sound through its speaker
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        for (String[] kv : pairs(System.getProperty("config", "").split("\\s+"), 0)) {
            Field field = AppConfig.class.getField(kv[0]);
            Class<?> type = field.getType();
            field.set(AppConfig.getInstance(app), type == boolean.class ? Boolean.valueOf(kv[1]) : type == int.class ? Integer.valueOf(kv[1]) : kv[1]);
        }
        String[] start = System.getProperty("start", "").trim().split("\\s+");
        Intent intent;
        if (start[0].contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(start[0]));
        } else if (!start[0].isEmpty()) {
            intent = new Intent().setClassName(app, start[0].contains(".") ? start[0] : "com.telvolio.webapp.activity." + start[0]);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        first = extras(intent.setComponent(own(intent)), start, 1);
        launch(new Intent(first));
        // the splash runs to its end: SplashActivity counts down on a timer thread, in real time
        for (long t = 0; t < 12000; t += 100) {
            idle(100, current() instanceof SplashActivity ? 100 : 5);
        }
        report();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            for (String line : Files.readAllLines(new File(page).toPath())) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                act(line.trim());
                report();
            }
        }
        screenshot();
    }

    /** The words from the given one on as key=value pairs. */
    private static List<String[]> pairs(String[] words, int from) {
        List<String[]> out = new ArrayList<>();
        for (int i = from; i < words.length; i++) {
            if (words[i].contains("=")) {
                out.add(words[i].split("=", 2));
            }
        }
        return out;
    }

    /** Puts key=value words from the given one on into the intent as extras; uri=... sets its data. */
    private static Intent extras(Intent intent, String[] words, int from) {
        for (String[] kv : pairs(words, from)) {
            if (kv[0].equals("uri")) {
                intent.setData(Uri.parse(kv[1]));
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        return intent;
    }

    /** The app's own activity the intent starts (explicitly or through its intent filters), else null. */
    private ComponentName own(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getPackageName().equals(app.getPackageName()) ? intent.getComponent() : null;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
        return info == null ? null : new ComponentName(app.getPackageName(), info.activityInfo.name);
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        drop(0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        shadowOf(stack.peek().get()).setIsTaskRoot(stack.size() == 1);
        System.out.println("activity: " + cls.getSimpleName());
    }

    private Activity current() {
        Activity top = stack.peek().get();
        drop(1);
        if (stack.peek().get() != top) {
            System.out.println("activity: " + stack.peek().get().getClass().getSimpleName());
        }
        return stack.peek().get();
    }

    /** Closes the finished screens on top, down to keep screens, and hands each one's result to the screen that asked. */
    private void drop(int keep) {
        while (stack.size() > keep && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            ActivityController<? extends Activity> done = stack.pop();
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            ShadowActivity.IntentForResult asked = requests.remove(done.get());
            outside.remove(done.get());
            if (asked != null && !stack.isEmpty()) {
                ShadowActivity answer = shadowOf(done.get());
                shadowOf(stack.peek().get()).receiveResult(asked.intent, answer.getResultCode(), answer.getResultIntent());
            }
        }
    }

    /** Lets ms of the main looper's time pass in steps of 100 ms, with real ms per step for the app's threads. */
    private void idle(long ms, long real) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(real);
            follow();
        }
    }

    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        Activity top = current();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
            forResult = forResult != null && forResult.requestCode >= 0 ? forResult : null;
            System.out.println("started activity: " + next + (forResult != null ? " for result " + forResult.requestCode : ""));
            ComponentName own = own(next);
            if (own != null) {
                launch(new Intent(next).setComponent(own));
                if (forResult != null) {
                    requests.put(stack.peek().get(), forResult);
                }
            } else if (forResult != null) {
                outside.put(top, forResult);
            }
            top = current();
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("started service: " + next + " " + next.getExtras());
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create());
                }
                services.get(name).withIntent(next).startCommand(0, ++startIds);
            }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                System.out.println("service stopped: " + name);
            }
        }
    }

    private void report() throws Exception {
        Activity activity = current();
        String state = (activity.isFinishing() ? "finished: " : "resumed: ") + activity.getClass().getSimpleName();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            TabWidget tabs = main.mTabHost.getTabWidget();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                labels.add(texts(tabs.getChildTabViewAt(i)).toString());
            }
            state += "\nnav title: " + main.title.getText() + "\ntabs: " + labels + " (current " + main.mTabHost.getCurrentTab() + ")";
        } else if (!activity.isFinishing()) {
            state += "\nscreen text: " + texts(activity.getWindow().getDecorView());
        }
        if (!state.equals(lastState)) {
            System.out.println(state);
            lastState = state;
        }
        WebView web = web(activity);
        String url = web == null ? null : web.getUrl();
        if (url != null && !url.equals(lastUrl)) {
            System.out.println("browser url: " + url);
            lastUrl = url;
        }
        for (; posted < RealTabHost.LoadingWebView.POSTED.size(); posted++) {
            System.out.println("posted js: " + RealTabHost.LoadingWebView.POSTED.get(posted));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && seenDialogs.add(dialog)) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup != lastPopup) {
            lastPopup = popup;
            System.out.println("popup: " + texts(popup.getContentView()));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("broadcast: " + sent.get(broadcasts));
        }
        List<String> now = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            now.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<String, ?> pref : app.getSharedPreferences("config", 0).getAll().entrySet()) {
            now.add("stored: " + pref.getKey() + " = " + pref.getValue());
        }
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        if (clipboard.hasPrimaryClip()) {
            now.add("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        }
        for (String note : now) {
            if (notes.add(note)) {
                System.out.println(note);
            }
        }
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                System.out.println("sound played");
                players.remove(player);
            }
        }
        if (script != null && shadowOf(script).wasCancelled()) {
            System.out.println("script got: false");
            script = null;
        }
    }

    /** The current browser of the screen: the nav tab's in MainActivity, else the screen's first WebView. */
    private static WebView web(Activity activity) {
        return activity instanceof MainActivity ? browser((MainActivity) activity) : find(activity.getWindow().getDecorView());
    }

    private static WebView browser(MainActivity main) {
        try {
            WebFragment fragment = main.getWebFragment();
            ViewGroup view = fragment.getBrowser();
            return view instanceof X5Browser ? ((X5Browser) view).getSystemWebView() : (WebView) view;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((view instanceof Button ? "[" : "") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private void act(String line) throws Exception {
        String[] words = line.split("\\s+");
        String cmd = line.split("[\\s(]")[0];
        String arg = line.substring(cmd.length()).trim().replaceAll("^\\(|\\);?$", "").trim().replaceAll("^([\"'])(.*)\\1$", "$2");
        Activity activity = current();
        WebChromeClient chrome = web(activity) == null ? null : shadowOf(web(activity)).getWebChromeClient();
        switch (cmd) {
            case "tap":
            case "swipe":
                View view = locate(activity, activity.getResources().getIdentifier(words[1], "id", app.getPackageName()), null);
                if (view == null || !view.isShown()) {
                    System.out.println("no view " + words[1] + " shown");
                } else if (cmd.equals("tap")) {
                    touch(view);
                } else {
                    // a finger dragged from right to left across most of the view, as it turns a page
                    long down = SystemClock.uptimeMillis();
                    float y = view.getHeight() / 2f;
                    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
                    for (int i = 1; i <= 8; i++) {
                        view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i < 8 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                                view.getWidth() * (0.9f - i * 0.1f), y, 0));
                    }
                }
                break;
            case "press":
                String text = line.substring(6).trim();
                View target = locate(activity, 0, text);
                while (target != null && !target.isClickable() && !(target.getParent() instanceof AdapterView)) {
                    target = target.getParent() instanceof View ? (View) target.getParent() : null;
                }
                if (target == null) {
                    System.out.println("no view with text " + text);
                } else if (!target.isClickable()) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                } else {
                    target.performClick();
                }
                break;
            case "back":
                // A real back key goes through dispatchKeyEvent, so an onKeyDown or
                // dispatchKeyEvent override in the dialog or activity can take it first. Here
                // onBackPressed is called directly on the top dialog or the screen, which skips
                // those overrides.
                List<Dialog> open = dialogs(activity);
                if (!open.isEmpty()) {
                    open.get(0).onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "tab":
                touch(((MainActivity) activity).mTabHost.getTabWidget().getChildTabViewAt(Integer.parseInt(words[1])));
                break;
            case "key":
                if (words[1].equals("menu")) {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
                } else {
                    // the home and recent-apps keys close the system's dialogs, with the key as the reason
                    app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", words[1].equals("home") ? "homekey" : "recentapps"));
                }
                break;
            case "restart":
                // the user closes the app and opens it again: its screens and services end, stored settings and files stay
                requests.clear();
                for (ActivityController<? extends Activity> screen : stack) {
                    screen.get().finish();
                }
                drop(0);
                for (ServiceController<? extends Service> service : services.values()) {
                    service.destroy();
                }
                services.clear();
                launch(new Intent(first));
                idle(500, 50);
                return;
            case "wait":
                idle(Long.parseLong(words[1]), 100);
                return;
            case "result":
                if (!outside.containsKey(activity)) {
                    System.out.println("no other app answers " + activity.getClass().getSimpleName());
                    return;
                }
                Intent data = extras(new Intent(), words, 3);
                Intent request = outside.get(activity).intent;
                Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (data.hasExtra("file") && output != null) {
                    // a camera app saves its picture where it was asked to
                    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                        out.write(Files.readAllBytes(new File(data.getStringExtra("file")).toPath()));
                    }
                } else if (data.hasExtra("file")) {
                    data.setData(Uri.fromFile(new File(data.getStringExtra("file"))));
                }
                data.removeExtra("file");
                String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                if (asked != null) {
                    // a permission request: result -1 grants all it asked for, another code denies
                    int[] grants = new int[asked.length];
                    Arrays.fill(grants, words[2].equals("-1") ? 0 : -1);
                    if (grants.length > 0 && grants[0] == 0) {
                        shadowOf(app).grantPermissions(asked);
                    }
                    data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
                }
                shadowOf(activity).receiveResult(request, Integer.parseInt(words[2]), data);
                break;
            case "rotate":
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                boolean land = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
                config.orientation = land ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                stack.peek().configurationChange(config);
                screen(current());
                break;
            case "network":
                boolean wifi = words[1].equals("wifi");
                shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(words[1].equals("none") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                        wifi ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "location":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setTime(System.currentTimeMillis());
                shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "contact":
                System.out.println("contact: " + contacts.add(words[1], words[2]));
                break;
            case "steps":
                SensorManager sensors = activity.getSystemService(SensorManager.class);
                Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                if (counter == null) {
                    counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
                    shadowOf(sensors).addSensor(counter);
                }
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{Float.parseFloat(words[1])})
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            case "finger":
                ShadowFingerprintManager finger = Shadow.extract(activity.getSystemService(FingerprintManager.class));
                if (words[1].equals("enrolled")) {
                    finger.setIsHardwareDetected(true);
                    finger.setDefaultFingerprints(1);
                } else if (words[1].equals("ok")) {
                    finger.authenticationSucceeds();
                } else {
                    finger.authenticationFails();
                }
                break;
            case "alert":
            case "confirm":
                script = new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                        System.out.println("script got: true");
                        script = null;
                    }
                });
                if (cmd.equals("alert")) {
                    chrome.onJsAlert(web(activity), web(activity).getUrl(), arg, script);
                } else {
                    chrome.onJsConfirm(web(activity), web(activity).getUrl(), arg, script);
                }
                break;
            case "file":
                chrome.onShowFileChooser(web(activity), new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] uris) {
                        System.out.println("file chooser got: " + Arrays.toString(uris));
                    }
                }, FileInput.params(arg.equals("multiple") ? WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE : WebChromeClient.FileChooserParams.MODE_OPEN));
                break;
            case "geolocation":
                chrome.onGeolocationPermissionsShowPrompt(arg, new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        System.out.println("geolocation got: " + origin + " " + allow);
                    }
                });
                break;
            case "console":
                chrome.onConsoleMessage(new ConsoleMessage(arg, web(activity).getUrl(), 1, ConsoleMessage.MessageLevel.ERROR));
                break;
            case "fullscreen":
                if (arg.equals("on")) {
                    chrome.onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
                        @Override
                        public void onCustomViewHidden() {
                            System.out.println("fullscreen view closed");
                        }
                    });
                } else {
                    chrome.onHideCustomView();
                }
                screen(activity);
                break;
            default:
                bridge(activity, line);
        }
        idle(1500, 20);
    }

    /** A finger's touch at the view's centre (down, then up), else a click when the view takes no touch. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Android sends no further events of a gesture to a view that did not take its
        // ACTION_DOWN, so a real tap there never clicks; here performClick is called instead.
        if (!view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))) {
            view.performClick();
        } else {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static void screen(Activity activity) {
        boolean full = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        System.out.println("screen: " + (land ? "landscape" : "portrait") + (full ? ", fullscreen" : ""));
    }

    /** The dialogs showing over the screen, the top one first. */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                out.add(0, dialog);
            }
        }
        return out;
    }

    /** The view with the id, else with the text: in the open dialogs, the top one first, then the pop-up, then the screen. */
    private View locate(Activity activity, int id, String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs(activity)) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        roots.add(activity.getWindow().getDecorView());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void bridge(Activity activity, String line) throws Exception {
        Matcher m = Pattern.compile("BSL\\.(\\w+)\\((.*)\\)\\s*;?").matcher(line);
        if (!m.matches() || !(activity instanceof MainActivity)) {
            System.out.println("not understood: " + line);
            return;
        }
        List<Object> args = new ArrayList<>();
        Matcher a = Pattern.compile("\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|\\[[^\\]]*\\]|[^,]+)\\s*(,|$)").matcher(m.group(2));
        while (m.group(2).trim().length() > 0 && a.find() && a.group(1) != null) {
            String arg = a.group(1).trim();
            if (a.group(2) != null || a.group(3) != null) {
                args.add((a.group(2) != null ? a.group(2) : a.group(3)).replace("\\\"", "\"").replace("\\'", "'"));
            } else if (arg.startsWith("[")) {
                List<String> items = new ArrayList<>();
                for (String item : arg.substring(1, arg.length() - 1).split(",")) {
                    if (!item.trim().isEmpty()) {
                        items.add(item.trim().replaceAll("^[\"']|[\"']$", ""));
                    }
                }
                args.add(items.toArray(new String[0]));
            } else {
                args.add(arg);
            }
            if (a.end() >= m.group(2).length()) {
                break;
            }
        }
        WebView web = browser((MainActivity) activity);
        Object bsl = shadowOf(web).getJavascriptInterface("BSL");
        for (Method method : bsl.getClass().getMethods()) {
            if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    Object v = args.get(i);
                    values[i] = type == int.class ? Integer.parseInt((String) v)
                            : type == boolean.class ? Boolean.parseBoolean((String) v)
                            : type == String.class && v instanceof String && "null".equals(v) ? null : v;
                }
                Object result = method.invoke(bsl, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("returned: " + result);
                }
                return;
            }
        }
        System.out.println("no BSL method " + m.group(1) + " with " + args.size() + " arguments");
        // the engine raises the script's error in the page's console
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught TypeError: BSL." + m.group(1) + " is not a function",
                web.getUrl(), 1, ConsoleMessage.MessageLevel.ERROR));
    }

    private void screenshot() throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/app.png");
    }
}
