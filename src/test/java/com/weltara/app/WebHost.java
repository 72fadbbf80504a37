/*
 * Each step advances the main looper's clock, turns the activities the app started into
 * controllers on stack and removes finished ones, then fetches every new URL a WebView has loaded.
 * stack is the host's back stack: its last entry is the top screen, which is paused and stopped
 * when another is launched and resumed when the entry above it finishes. served remembers, for
 * each WebView, the URL already fetched, so a page is fetched once per new load. cookies collects
 * every response's Set-Cookie values and sends them with later requests. The constructor has to
 * run before the app starts, since it sets the server URL and the permissions.
 */
package com.weltara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weltara.app.activity.IntroActivity;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.shopserver.ShopServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, for the start class and the tests: it runs the shop
 * server stand-in and points the app at it, grants permissions, launches the activities the app
 * starts (and hands results back), and plays the WebView's part: when a WebView loads a URL of the
 * stand-in, it fetches the page, calls the WebViewClient's onPageStarted and onPageFinished, and
 * answers the page's document.cookie request with the cookies the responses set.
 */
public class WebHost {
    /**
     * Started by the constructor; its url() is both the app's server URL and the prefix that load
     * uses to decide which URLs it fetches.
     */
    public final ShopServer server;
    /**
     * Bottom first; top() returns the last entry.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The pages fetched, in order. */
    public final List<String> pages = new ArrayList<>();
    /**
     * Cookie name to value, kept in the order first set; a later Set-Cookie with the same name
     * replaces the value in place.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * Keyed by instance identity; the value is the last URL fetched for that WebView.
     */
    private final Map<WebView, String> served = new IdentityHashMap<>();
    /**
     * Activities launched for a result, each with the intent that started it, so that its result
     * can go to the activity below it when it finishes.
     */
    private final Map<Activity, Intent> startedForResult = new IdentityHashMap<>();
    /**
     * describeScreen never returns an empty string, so the first description is always printed.
     */
    private String lastScreen = "";
    public boolean print;

    public WebHost() throws IOException {
        server = new ShopServer().start();
        // Set before any activity is launched, so the app reads this server's URL.
        TSConstant.setServerUrl(server.url());
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on Android, the external storage root holds the public folders (FileProvider's
        // external-path), and FileProvider forgets the roots of an earlier run.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        try {
            // sCache is a private static map reached by reflection; clearing it makes FileProvider
            // read its roots again against the storage directory set above. If the field is
            // missing, the constructor fails with IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the download manager's part while the action runs: the next download the app enqueues
     * ends with the given status. Returns that download's request once the app has toasted.
     */
    public static DownloadManager.Request settleNextDownload(Context context, int status, Runnable action) throws InterruptedException {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request count before the action is taken as the index of the next request, so the
        // watcher waits for the count to grow past it.
        int id = shadowOf(manager).getRequestCount();
        AtomicReference<DownloadManager.Request> enqueued = new AtomicReference<>();
        // Polls on its own thread, so the status is set as soon as the request appears while
        // action is still running; it gives up after 5 seconds.
        Thread downloads = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (enqueued.get() == null && System.currentTimeMillis() < end) {
                synchronized (ShadowDownloadManager.class) {
                    if (shadowOf(manager).getRequestCount() > id) {
                        DownloadManager.Request request = shadowOf(manager).getRequest(id);
                        shadowOf(request).setStatus(status);
                        enqueued.set(request);
                    }
                }
            }
        });
        // A daemon thread, so the watcher does not keep the JVM running.
        downloads.setDaemon(true);
        downloads.start();
        // The toast count is taken before the action, so the wait below ends at the first new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        action.run();
        // Waits at most 5 seconds, the same limit the watcher has.
        downloads.join(5000);
        // The app reports the outcome from its polling thread through the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            // Runs the messages posted to the main looper, which is where the toast gets shown.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Null when no request appeared in time.
        return enqueued.get();
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is pushed.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    /** Starts the shop app from its launcher and runs it until MainActivity has loaded its home page. */
    public MainActivity startShop() {
        launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Both conditions are needed: pages contains the home URL only after load has fetched it.
        // The wait gives up after 10 seconds.
        if (!runUntil(() -> top() instanceof MainActivity && pages.contains(server.url()), 10000)) {
            throw new AssertionError("MainActivity did not load its home page: " + describeScreen());
        }
        return top();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        // Null when no activity has been launched.
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the host's part until the condition holds (or the time is up). */
    public boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The step runs before the check, so the condition is tested only after at least one
            // step. The time limit is checked after the condition, so one step can come after the
            // deadline.
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the time had run out.
                return false;
            }
        }
    }

    /** Runs the host's part for the given time. */
    public void run(long millis) {
        // The condition never holds, so steps run until the time is up.
        runUntil(() -> false, millis);
    }

    public void step() {
        // The host's clock moves with the real one, so delayed work runs in its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Activities are followed before pages are fetched, so a new screen's WebViews are picked
        // up in the same step.
        followActivities();
        // Every activity on the stack is scanned, not only the top one, so pages load in screens
        // below the top too.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            for (WebView webView : webViews(controller.get())) {
                String url = shadowOf(webView).getLastLoadedUrl();
                // A URL counts as new only when it differs from the last one served to that
                // WebView, so loading the same URL twice in a row fetches it once.
                if (url != null && !url.equals(served.get(webView))) {
                    served.put(webView, url);
                    load(webView, url);
                }
            }
        }
        // A second idle runs the work that the page events posted.
        shadowOf(Looper.getMainLooper()).idle();
        if (print) {
            printScreen();
        }
    }

    private void followActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity top = top();
            // Taking the top's next for-result entry also removes it from the shadow's queue. A
            // request code below zero means no result, as on Android, and filterEquals ties the
            // entry to this intent.
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            open(next, forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(next));
        }
        // Goes from the top down, so a removal leaves the lower indices valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                ActivityController<? extends Activity> controller = stack.remove(i);
                Intent request = startedForResult.remove(activity);
                // For example, with stack [A, B] and B started for a result and finishing, B's
                // result code and intent go to A.
                if (request != null && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                controller.pause().stop().destroy();
                // After the removal, i equals the size only if the removed entry was the top; then
                // the entry below is brought back through restart and resume.
                if (i == stack.size() && i > 0) {
                    stack.get(i - 1).restart().resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, boolean forResult) {
        // Intents without a component, and classes that cannot be loaded, are ignored.
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return;
        }
        // With FLAG_ACTIVITY_CLEAR_TOP, the highest entry of the same class is kept. Everything
        // above it is destroyed without passing results back, and the kept entry gets the intent
        // through newIntent. A for-result start is not recorded on this path.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == activityClass) {
                    while (stack.size() > i + 1) {
                        stack.remove(stack.size() - 1).pause().stop().destroy();
                    }
                    stack.get(i).newIntent(intent).restart().resume();
                    return;
                }
            }
        }
        if (!stack.isEmpty()) {
            // The current top is paused and stopped before the new activity is launched above it.
            stack.get(stack.size() - 1).pause().stop();
        }
        Activity activity = launch(activityClass, intent);
        if (forResult) {
            startedForResult.put(activity, intent);
        }
    }

    /** The WebViews of an activity: those in its view tree and those it keeps in fields. */
    public static List<WebView> webViews(Activity activity) {
        List<WebView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        // Fields are read in the activity's class and its superclasses, stopping before Activity,
        // so WebViews kept in fields but not attached to the view tree are found too.
        for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (WebView.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        WebView webView = (WebView) field.get(activity);
                        if (webView != null && !found.contains(webView)) {
                            found.add(webView);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Stops at a WebView instead of searching its children.
     */
    private static void collect(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** Fetches a page of the stand-in and plays the WebView's page events. */
    public void load(WebView webView, String url) {
        ShadowWebView shadow = shadowOf(webView);
        // URLs outside the server are left alone: they are not fetched, not recorded and get no
        // page events. served is already updated, so they are not tried again.
        if (!url.startsWith(server.url())) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Headers the app passed with loadUrl are sent as well; a Cookie header of the app's
            // own takes the place of the collected cookies.
            Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!cookies.isEmpty() && connection.getRequestProperty("Cookie") == null) {
                connection.setRequestProperty("Cookie", cookieString());
            }
            try (InputStream in = connection.getInputStream()) {
                // The body is read to the end so the response completes; its content is discarded.
                in.readAllBytes();
            }
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        // Only the part before the first ';' is kept, split at the first '='. For
                        // example, 'sid=a=b; Path=/' stores sid with the value a=b, and a bare
                        // 'flag' stores flag with an empty value.
                        String[] pair = cookie.split(";")[0].split("=", 2);
                        cookies.put(pair[0].trim(), pair.length > 1 ? pair[1] : "");
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure stops the run with IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Recorded only after a successful fetch.
        pages.add(url);
        // Puts the URL into the WebView's history, as a real load would.
        shadow.pushEntryToHistory(url);
        WebViewClient client = shadow.getWebViewClient();
        // The events come in Android's order, with a null favicon.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // If onPageFinished asked for document.cookie through evaluateJavascript, its callback
        // receives the cookies as a JSON string literal (quoted), the form evaluateJavascript
        // returns strings in.
        answerScript("document.cookie", JSONObject.quote(cookieString()), webView);
    }

    /** Answers the page's script callback when the last script sent was the given one. */
    public static boolean answerScript(String script, String value, WebView webView) {
        ShadowWebView shadow = shadowOf(webView);
        // Only the most recent script is compared, so if another script was evaluated after it,
        // nothing is answered and false is returned.
        if (script.equals(shadow.getLastEvaluatedJavascript()) && shadow.getLastEvaluatedJavascriptCallback() != null) {
            shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
            return true;
        }
        return false;
    }

    private String cookieString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // The separator goes only between entries; for example, a=1 and b=2 give "a=1; b=2".
            sb.append(sb.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        return sb.toString();
    }

    /** One line for the screen on top: activity, title, visible buttons, page, dialog, toast. */
    public String describeScreen() {
        Activity activity = top();
        if (activity == null) {
            return "no screen";
        }
        StringBuilder sb = new StringBuilder(activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The title is looked up by the resource name text_title in the app's package; a screen
        // without that view gets no title part.
        int titleId = activity.getResources().getIdentifier("text_title", "id", "com.weltara.beta");
        View title = root.findViewById(titleId);
        if (title instanceof TextView) {
            sb.append(" | title: '").append(((TextView) title).getText()).append('\'');
        }
        List<String> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        sb.append(" | buttons: ").append(buttons);
        List<WebView> webViews = webViews(activity);
        // Only the first WebView found is reported.
        if (!webViews.isEmpty()) {
            sb.append(" | page: ").append(shadowOf(webViews.get(0)).getLastLoadedUrl());
        }
        // The latest dialog of the run is reported only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            sb.append(" | dialog: '").append(message == null ? "" : message.getText()).append('\'');
        }
        // Unlike the dialog, the toast is not checked for whether it is still showing.
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append(" | toast: '").append(ShadowToast.getTextOfLatestToast()).append('\'');
        }
        return sb.toString();
    }

    private static void collectButtons(View view, List<String> buttons) {
        // Views that are invisible or gone are skipped, together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only clickable leaf views are listed; clickable containers are not listed, but their
        // children are searched.
        if (view.isClickable() && !(view instanceof ViewGroup)) {
            // For example, id button_done with the text Done gives "button_done 'Done'"; a view
            // with neither an id nor text is left out.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                name += " '" + ((TextView) view).getText() + "'";
            }
            if (!name.isEmpty()) {
                buttons.add(name.trim());
            }
        }
        // Does not descend into a WebView.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), buttons);
            }
        }
    }

    private void printScreen() {
        String screen = describeScreen();
        // Prints only when the description changes, so a screen that stays the same prints once.
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            System.out.println("screen: " + screen);
        }
    }

    /** Saves a PNG of the screen on top. */
    public void saveScreen(String path) throws IOException {
        View root = top().getWindow().getDecorView();
        // At least 1x1, since createBitmap rejects a size of zero, for example for a root that has
        // not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
