// The start (README): runs the app in Robolectric, its host, and plays the user and the page.
// mvn -q test -Dtest=AppHost [-Dstart=ActivityClass|uri] [-Dpage=FILE]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TabWidget;
import android.widget.TextView;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.x5.X5Browser;
import com.telvolio.webapp.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private Application app;
    private int toasts, broadcasts;
    private String lastUrl, lastJs;
    private ShadowActivity.IntentForResult lastForResult;
    private PopupWindow lastPopup;
    private String lastState;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String start = System.getProperty("start", "");
        Intent intent;
        if (start.contains(":")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(start));
        } else if (!start.isEmpty()) {
            intent = new Intent().setClassName(app, start.contains(".") ? start : "com.telvolio.webapp.activity." + start);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if (intent.getComponent() == null) {
            intent.setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, info.activityInfo.name);
        }
        launch(intent);
        idle(12000);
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

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        System.out.println("activity: " + cls.getSimpleName());
    }

    private Activity current() {
        while (stack.size() > 1 && (stack.peek().get().isFinishing() || stack.peek().get().isDestroyed())) {
            stack.pop();
            System.out.println("activity: " + stack.peek().get().getClass().getSimpleName());
        }
        return stack.peek().get();
    }

    private void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            follow();
        }
    }

    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + next);
            ShadowActivity.IntentForResult forResult = shadowOf(current()).getNextStartedActivityForResult();
            if (forResult != null && forResult.requestCode >= 0) {
                lastForResult = forResult;
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
            }
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("started service: " + next + " " + next.getExtras());
        }
    }

    private void report() throws Exception {
        Activity activity = current();
        String state = "resumed: " + activity.getClass().getSimpleName();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            TabWidget tabs = main.mTabHost.getTabWidget();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                labels.add(texts(tabs.getChildTabViewAt(i)).toString());
            }
            state += "\nnav title: " + main.title.getText() + "\ntabs: " + labels + " (current " + main.mTabHost.getCurrentTab() + ")";
        }
        if (!state.equals(lastState)) {
            System.out.println(state);
            lastState = state;
        }
        WebView web = activity instanceof MainActivity ? browser((MainActivity) activity) : find(activity.getWindow().getDecorView());
        if (web != null) {
            String url = shadowOf(web).getLastLoadedUrl(), js = shadowOf(web).getLastEvaluatedJavascript();
            if (url != null && url.startsWith("javascript:") && !url.equals(lastUrl)) {
                System.out.println("posted js: " + url);
            } else if (url != null && !url.equals(lastUrl)) {
                System.out.println("browser url: " + url);
            }
            if (js != null && !js.equals(lastJs)) {
                System.out.println("posted js: " + js);
            }
            lastUrl = url;
            lastJs = js;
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
        Activity activity = current();
        switch (words[0]) {
            case "tap":
                activity.findViewById(activity.getResources().getIdentifier(words[1], "id", app.getPackageName())).performClick();
                break;
            case "press":
                View target = null;
                String text = line.substring(6).trim();
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog.isShowing() && target == null) {
                        target = find(dialog.getWindow().getDecorView(), text);
                    }
                }
                PopupWindow popup = shadowOf(app).getLatestPopupWindow();
                if (target == null && popup != null && popup.isShowing()) {
                    target = find(popup.getContentView(), text);
                }
                if (target == null) {
                    target = find(activity.getWindow().getDecorView(), text);
                }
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
                Dialog top = null;
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    top = dialog.isShowing() ? dialog : top;
                }
                if (top != null) {
                    top.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "tab":
                View tab = ((MainActivity) activity).mTabHost.getTabWidget().getChildTabViewAt(Integer.parseInt(words[1]));
                long now = SystemClock.uptimeMillis();
                if (!tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
                    tab.performClick();
                } else {
                    tab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                }
                break;
            case "wait":
                idle(Long.parseLong(words[1]));
                return;
            case "result":
                Intent data = new Intent();
                for (int i = 3; i < words.length; i++) {
                    String[] kv = words[i].split("=", 2);
                    if (kv[0].equals("uri")) {
                        data.setData(Uri.parse(kv[1]));
                    } else {
                        data.putExtra(kv[0], kv[1]);
                    }
                }
                Intent request = lastForResult != null ? lastForResult.intent : new Intent();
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
            default:
                bridge(activity, line);
        }
        idle(1500);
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
