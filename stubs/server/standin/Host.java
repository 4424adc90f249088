// The host's part, played for the start command and the tests under Robolectric: what Android, the
// user's browser and the radio would do for the app, and no more (see README, Stand-ins).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nordatra.baiducam.ContentActivity;
import com.nordatra.baiducam.MainActivity;
import com.nordatra.baiducam.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public class Host {

    /** The intent each activity started for a result was started with. */
    private static final Map<Activity, Intent> sResultIntents = new WeakHashMap<Activity, Intent>();

    /** Runs the main looper, with the clock, until the condition holds; fails after timeoutMs of real time. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                frame();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The display's part: 50 ms pass on the main looper, then every window's views scroll on as
     * their next drawn frame would have them.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Radio radio = Radio.sCurrent;
        if (radio != null) {
            radio.tick();
        }
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            computeScroll(windows.getRootView(name));
        }
    }

    private static void computeScroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                computeScroll(g.getChildAt(i));
            }
        }
    }

    /** Lets the app's background work and the main looper run for a while. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            frame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A finger swipes the pager one page on, and lets it settle. */
    public static void swipeLeft(final ViewPager pager) {
        final int next = pager.getCurrentItem() + 1;
        pager.beginFakeDrag();
        for (int i = 0; i < 6; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        pager.endFakeDrag();
        waitFor("the page to settle", () -> {
            pager.computeScroll();
            return pager.getCurrentItem() == next && pager.getScrollX() == next * pager.getWidth();
        }, 5000);
        for (int i = 0; i < 10; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * The browser's part of the login: the page the app loaded into its WebView starts and finishes
     * loading; then the user signs in, the authorize page redirects, and the browser hands the
     * redirect to the app's WebViewClient.
     */
    public static void showLoginPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    public static void signIn(WebView webView) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        if (location == null) {
            throw new IOException("the authorize page did not redirect: " + c.getResponseCode());
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, location, null);
    }

    /** The first start of the app, up to the login page: the guide is swiped to its end. */
    public static MainActivity firstStart() {
        realClock();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            swipeLeft(pager);
        }
        return main;
    }

    /** The login page is shown, the user signs in, and the app goes on to its main screen. */
    public static ContentActivity logIn(final MainActivity main) throws IOException {
        final WebView webView = (WebView) main.findViewById(R.id.web_view);
        waitFor("the login page", () -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
        showLoginPage(webView);
        waitFor("the login page to show", () -> webView.getVisibility() == View.VISIBLE, 10000);
        signIn(webView);
        waitFor("the main screen", () -> main.isFinishing(), 20000);
        return follow(main, ContentActivity.class).get();
    }

    /** A later start: the app goes on by itself to its main screen. */
    public static ContentActivity nextStart() {
        return nextStartFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public static ContentActivity nextStartFrom(final MainActivity main) {
        waitFor("the main screen", () -> main.isFinishing(), 20000);
        return follow(main, ContentActivity.class).get();
    }

    /** Android's part in binding: creates the app's service and hands its binder to those who bind it. */
    public static <T extends Service> T provideService(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Application app = RuntimeEnvironment.getApplication();
        // Android tells a connection of a lost service only when the service dies, not on unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return controller.get();
    }

    /** The push server's part: the push service hands the app a message for its receiver. */
    public static void push(String action, String... extras) {
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        settle(100);
    }

    /** Android's part: runs the app's service for the intent it was started with. */
    public static <T extends Service> T runService(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controller.startCommand(0, 1);
        return controller.get();
    }

    /** The last started service with the given action, as Android would deliver it. */
    public static Intent startedService(Activity from, String action) {
        for (Intent i; (i = shadowOf(from).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no service started for " + action);
    }

    /**
     * A user who signed in before: the guide was seen and a token from the cloud is stored, aged
     * by ageInSec, where the app keeps it.
     */
    public static void signedIn(Cloud cloud, long ageInSec) throws Exception {
        realClock();
        JSONObject t = cloud.issueToken();
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putBoolean("AnOldApplication", true)
                .putString("access_token", t.getString("access_token"))
                .putString("refresh_token", t.getString("refresh_token"))
                .putString("expires_in", t.getString("expires_in"))
                .putString("scope", t.getString("scope"))
                .putString("session_key", t.getString("session_key"))
                .putString("session_secret", t.getString("session_secret"))
                .putLong("generated_time", System.currentTimeMillis() / 1000 - ageInSec).commit();
    }

    public static void signedIn(Cloud cloud) throws Exception {
        signedIn(cloud, 0);
    }

    /** The phone's wall clock shows today, as a real phone's does. */
    public static void realClock() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** A finger pulls the view down from its top, and lets go. */
    public static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16,
                    android.view.MotionEvent.ACTION_MOVE, 100, 20 + i * 20, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, 100, 420, 0));
        // the display's frames, which run the view's spring-back
        for (int i = 0; i < 60; i++) {
            view.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A finger flings the list to its end, and lets it come to rest. */
    public static void scrollToEnd(RecyclerView list) {
        list.smoothScrollBy(0, 100000);
        settle(1500);
    }

    /** Starts the activity that the given one started last for a result, as Android would. */
    public static <T extends Activity> ActivityController<T> followForResult(Activity from, Class<T> type) {
        Intent intent = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (type.getName().equals(r.intent.getComponent().getClassName())) {
                intent = r.intent;
            }
        }
        if (intent == null) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started for a result");
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        sResultIntents.put(controller.get(), intent);
        return controller;
    }

    /** Whether the activity has started one of the given type for a result. */
    public static boolean startedForResult(Activity from, Class<? extends Activity> type) {
        ShadowActivity.IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
        if (r != null && !type.getName().equals(r.intent.getComponent().getClassName())) {
            shadowOf(from).getNextStartedActivityForResult();
            return startedForResult(from, type);
        }
        return r != null;
    }

    /** Hands the finished activity's result back to the one that started it. */
    public static void returnResult(ActivityController<? extends Activity> finished, Activity to) {
        Activity child = finished.get();
        shadowOf(to).receiveResult(sResultIntents.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        finished.pause().stop().destroy();
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    /** The texts of a view tree that a user can see. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen's visible texts and saves a picture of it as target/screens/name.png. */
    public static void show(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ", title \"" + title + "\")");
        for (String text : visibleTexts(decor)) {
            System.out.println("   " + text);
        }
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
