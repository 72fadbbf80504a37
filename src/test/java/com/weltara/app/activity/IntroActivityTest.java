/*
 * Robolectric tests for the intro screen, run against the local HTTP server that WebHost holds.
 * They cover the start-up sequence: the permission request, the init call and then the appInfo
 * call, the update-policy dialogs, the check on server messages, and the network-error alerts.
 * setUp clears static state in TSConstant and TSLocaleString before every test and builds a new
 * host. Each test launches through host, waits with runUntil on a condition such as the type of
 * the top activity, and then inspects server.requests(), WebView shadows or the latest
 * AlertDialog.
 */
package com.weltara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.weltara.app.WebHost;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.util.TSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * A plain launcher start with no data URI, used wherever a test needs no deep link.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    private WebHost host;

    @Before
    public void setUp() throws Exception {
        // pages, cookies and locale are static fields that live across tests in the same process.
        // Resetting them here keeps one test's init results from reaching the next test.
        TSConstant.pages = new ArrayList<>();
        TSConstant.cookies = "";
        TSLocaleString.setLocale(null);
        host = new WebHost();
    }

    @After
    public void tearDown() {
        // host is rebuilt in every setUp, so its server is stopped after each test. This also runs
        // when a test fails.
        host.server.stop();
    }

    @Test
    public void startUpAsksMissingPermissionSendsWaalSetsLocaleAndPassesDeepLink() {
        // Denying RECORD_AUDIO makes it the missing permission, so the request checked below must
        // name only that one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // These values are set before launch because the appInfo request carries them: the Cookie
        // header becomes "WAAL=W42" and the query contains "&locale=ja_JP&".
        TSUtil.setWAAL("W42");
        TSUtil.setLocale("ja_JP");
        // The url parameter decodes to /goods/goodsView?goodsSeq=7. DetailActivity must receive it
        // prefixed with the server URL.
        Uri link = Uri.parse("weltara://callOpenDetailView?url=%2Fgoods%2FgoodsView%3FgoodsSeq%3D7");
        IntroActivity intro = host.launch(IntroActivity.class, new Intent(Intent.ACTION_VIEW, link));

        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertEquals(10004, asked.requestCode);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // The permission is answered as denied, and start-up still has to reach DetailActivity.
        intro.onRequestPermissionsResult(10004, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(host.runUntil(() -> host.top() instanceof DetailActivity, 10000));
        List<String> requests = host.server.requests();
        // Order matters here: init must be the first request and appInfo the second.
        assertEquals("GET /app/v1/init", requests.get(0));
        assertTrue(requests.get(1), requests.get(1).startsWith("GET /app/v1/appInfo?os=android&"));
        assertTrue(requests.get(1), requests.get(1).contains("&locale=ja_JP&"));
        assertTrue(requests.get(1), requests.get(1).contains("&version=1.0&"));
        WebView appInfo = WebHost.webViews(intro).get(0);
        assertEquals("WAAL=W42", shadowOf(appInfo).getLastAdditionalHttpHeaders().get("Cookie"));
        // The full locale "ja_JP" is stored only as its language, "ja".
        assertEquals("ja", TSLocaleString.getLocaleStr());
        // stack.get(0) is the intro activity, which still holds the deep link it was started with.
        assertEquals(link, host.stack.get(0).get().getIntent().getData());
        assertEquals(host.server.url() + "/goods/goodsView?goodsSeq=7", host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void updatePolicySkipsAsksOrStops() {
        // "" and "SKIP" go straight to MainActivity. "SELECT" shows a dialog whose negative button
        // lets the user continue. "FORCE" and "CRASH" show the same message with no negative
        // button and stay on the intro. Every round launches a new intro on the same host.
        for (String status : new String[]{"", "SKIP", "SELECT", "FORCE", "CRASH"}) {
            host.server.updateStatus = status;
            IntroActivity intro = host.launch(IntroActivity.class, LAUNCHER);
            // The condition accepts either outcome, so one wait covers every status before the
            // branches check which outcome occurred.
            assertTrue(status, host.runUntil(() -> host.top() instanceof MainActivity || alert() != null, 10000));
            if (status.equals("SELECT")) {
                AlertDialog dialog = alert();
                assertEquals("A new version is available.", shadowOf(dialog).getMessage());
                assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
            } else if (status.equals("FORCE") || status.equals("CRASH")) {
                AlertDialog dialog = alert();
                assertEquals(status, "A new version is available.", shadowOf(dialog).getMessage());
                assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
                // While the update is blocked, the first WebView has loaded no URL.
                assertNull(shadowOf(WebHost.webViews(intro).get(0)).getLastLoadedUrl());
                assertSame(intro, host.top());
                // The dialog is dismissed so that alert() returns null in the next round. If it
                // stayed showing, the next status's wait would pass at once on this stale dialog.
                dialog.dismiss();
            } else {
                assertTrue(status, host.top() instanceof MainActivity);
            }
        }
    }

    @Test
    public void serverMessagesReplaceStoredOnesOnlyWhenTheyValidate() throws IOException {
        // The stored value is set before launch. Because the server's messages validate, init
        // overwrites it with "Home" both in TSLocaleString and in the stored set.
        TSUtil.setLanguage("app.common.home", "Old home");
        host.launch(IntroActivity.class, LAUNCHER);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
        assertEquals("Home", TSLocaleString.getHome());
        assertEquals("Home", TSUtil.getLanguageAll().get("app.common.home"));

        // A second server on a free port (port 0) relays each request to host's server. It changes
        // the validation entry from "OK" to "NO", so the same messages arrive but fail validation.
        HttpServer unvalidated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        unvalidated.createContext("/", exchange -> {
            byte[] body;
            // The incoming path and query are appended to host's server URL, so every relayed
            // request reaches the same handler.
            try (InputStream in = new URL(host.server.url() + exchange.getRequestURI()).openStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("\"app.common.validation\":\"OK\"", "\"app.common.validation\":\"NO\"")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        unvalidated.start();
        try {
            // From here on the app talks to the relay instead of host's server.
            TSConstant.setServerUrl("http://127.0.0.1:" + unvalidated.getAddress().getPort());
            TSUtil.setLanguage("app.common.home", "Stored home");
            IntroActivity intro = host.launch(IntroActivity.class, LAUNCHER);
            WebView appInfo = WebHost.webViews(intro).get(0);
            // A URL loaded into the appInfo WebView marks that init has been handled. The stored
            // text is only checked after that.
            assertTrue(host.runUntil(() -> shadowOf(appInfo).getLastLoadedUrl() != null, 10000));
            // "Stored home" survives because the relayed messages did not validate.
            assertEquals("Stored home", TSLocaleString.getHome());
        } finally {
            // Stopping with no delay inside finally keeps the relay from outliving a failed
            // assertion.
            unvalidated.stop(0);
        }
    }

    @Test
    public void failedInitShowsNetworkErrorAlert() {
        // The first launch completes normally. The second starts after the server is stopped, so
        // its init call fails.
        host.launch(IntroActivity.class, LAUNCHER);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 10000));
        host.server.stop();

        IntroActivity intro = host.launch(IntroActivity.class, LAUNCHER);
        assertTrue(host.runUntil(() -> alert() != null, 10000));
        assertEquals("Network error", shadowOf(alert()).getMessage());
        assertSame(intro, host.top());
    }

    @Test
    public void failedAppInfoLoadStaysOnItsAlert() throws InterruptedException {
        IntroActivity intro = host.launch(IntroActivity.class, LAUNCHER);
        WebView appInfo = WebHost.webViews(intro).get(0);
        // Up to 500 rounds of 20 ms simulated looper time plus 20 ms real sleep, waiting until the
        // appInfo WebView has been given a URL. The real sleep lets work off the main thread
        // progress.
        for (int i = 0; i < 500 && shadowOf(appInfo).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        String url = shadowOf(appInfo).getLastLoadedUrl();
        WebViewClient client = shadowOf(appInfo).getWebViewClient();
        // A load failure is simulated by reporting a host-lookup error and then page-finished for
        // the same URL.
        client.onReceivedError(appInfo, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(appInfo, url);
        // The page's document.cookie script is answered with an empty string, which lets the intro
        // finish handling the failed load.
        assertTrue(WebHost.answerScript("document.cookie", "\"\"", appInfo));

        assertEquals("Network error", shadowOf(alert()).getMessage());
        // The screen stays on its alert: no activity is started and the intro is not finishing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(intro.isFinishing());
    }

    /**
     * Returns the latest dialog only while it is showing, so a dialog that was dismissed earlier
     * counts as no alert.
     */
    private static AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
