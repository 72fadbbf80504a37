/*
 * Robolectric tests for the web screens that the main page opens with command links: the common,
 * search, payment and popup screens. They use ScriptRecorder as the WebView shadow, so every
 * script sent to a page can be checked, not just the last one. setUp stores the init data as the
 * intro would, launches MainActivity and waits for the server root to load. Each test sends links
 * with open(), and screen() waits for the expected activity and page.
 */
package com.weltara.app.activity;

import static com.weltara.app.activity.ScriptRecorder.open;
import static com.weltara.app.activity.ScriptRecorder.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltara.app.WebHost;
import com.weltara.app.constant.TSConstant;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class WebScreensTest {
    private WebHost host;
    private MainActivity main;
    private WebView mainPage;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        // Runs before launch, so MainActivity finds the page list and messages without
        // IntroActivity having run.
        ScriptRecorder.initAsIntro(host.server);
        main = host.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        mainPage = main.findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> host.pages.contains(host.server.url()), 5000));
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Waits for the screen of the given kind on top with the given page of the stand-in loaded. */
    private WebView screen(Class<? extends Activity> kind, String path) {
        // isInstance also matches subclasses, so the exact class is checked on the next line.
        assertTrue(host.runUntil(() -> kind.isInstance(host.top()) && host.pages.contains(host.server.url() + path), 5000));
        assertEquals(kind, host.top().getClass());
        return host.top().findViewById(R.id.webview);
    }

    private String title() {
        return ((TextView) host.top().findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void webScreenLoadsStepsBackAndCloses() {
        open(mainPage, "weltara://callOpenWebView?url=%2Fmypage%2Forders");
        WebView page = screen(CommonWebActivity.class, "/mypage/orders");
        // False means the WebViewClient left the URL to the WebView, so it loads in the same
        // screen.
        assertFalse(open(page, host.server.url() + "/mypage/orders/3"));
        screen(CommonWebActivity.class, "/mypage/orders/3");

        // On this screen the menu button steps back through history: the first click returns to
        // /mypage/orders, and the second closes the screen.
        host.top().findViewById(R.id.button_menu).performClick();
        assertEquals(host.server.url() + "/mypage/orders", page.getOriginalUrl());
        assertEquals(CommonWebActivity.class, host.top().getClass());
        host.top().findViewById(R.id.button_menu).performClick();
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
    }

    @Test
    public void closedScreensHandTheirCallbacksBack() {
        main.findViewById(R.id.button_search).performClick();
        WebView search = screen(SearchActivity.class, "/goods/search/total");
        // The callback decodes to weltara.cart.refresh('all') and must run on the main page once
        // the search screen closes.
        open(search, "weltara://callCloseWebView?callback=weltara.cart.refresh%28%27all%27%29");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        assertEquals("weltara.cart.refresh('all')", shadowOf(mainPage).getLastEvaluatedJavascript());

        open(mainPage, "weltara://callOpenWebView?url=%2Fmypage%2Fcoupons");
        WebView coupons = screen(CommonWebActivity.class, "/mypage/coupons");
        open(coupons, "weltara://callCloseCurrentWebView?callback=weltara.coupon.reload%28%29");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        // scripts() is used because the callback only has to appear among the scripts, not be the
        // last one. The static callback is then cleared.
        assertTrue(scripts(mainPage).contains("weltara.coupon.reload()"));
        assertNull(TSConstant.callCloseCurrentWebViewCallback);
    }

    @Test
    public void paymentScreenShowsThePaymentTitle() {
        open(mainPage, "weltara://callOpenPaymentView?url=%2Forder%2Fpayment%3ForderSeq%3D4");
        screen(PayWebActivity.class, "/order/payment?orderSeq=4");
        assertEquals("Payment", title());
    }

    @Test
    public void guideOpensInThePopupScreen() {
        main.findViewById(R.id.button_menu).performClick();
        WebHost.answerScript("weltara.util.recentGoods.getLatest()", "{}", mainPage);
        ListView menu = main.findViewById(R.id.list_menu);
        // Once recent goods are answered, the menu has 9 entries. The entry at position 7 opens
        // /guide in the popup screen, which has an empty title.
        assertTrue(host.runUntil(() -> menu.getAdapter().getCount() == 9, 5000));
        menu.performItemClick(null, 7, 7);
        screen(PopupWebActivity.class, "/guide");
        assertEquals("", title());
    }

    @Test
    public void newIntentReplacesThePageOnlyWithAUrlAndCloseWithoutCallbackRunsNothing() {
        open(mainPage, "weltara://callOpenWebView?url=%2Fmypage%2Forders");
        WebView page = screen(CommonWebActivity.class, "/mypage/orders");
        open(page, host.server.url() + "/mypage/orders/3");
        screen(CommonWebActivity.class, "/mypage/orders/3");
        // A new intent with no url keeps the current page and its history.
        host.stack.get(1).newIntent(new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class));
        assertEquals(host.server.url() + "/mypage/orders/3", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.canGoBack());

        // Opening another web view from this screen reuses it: the stack stays at two, and the
        // page's history is cleared.
        open(page, "weltara://callOpenWebView?url=%2Fmypage%2Fcoupons");
        screen(CommonWebActivity.class, "/mypage/coupons");
        assertEquals(2, host.stack.size());
        assertFalse(page.canGoBack());

        // A close link with no callback must add no script to the main page.
        int before = scripts(mainPage).size();
        open(page, "weltara://callCloseWebView");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        assertEquals(before, scripts(mainPage).size());
    }
}
