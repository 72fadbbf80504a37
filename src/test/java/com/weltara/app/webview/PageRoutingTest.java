/*
 * Checks how MainActivity's WebViewClient routes link clicks. A path of a known kind starts the
 * matching screen with the full URL in its url extra and returns true. Other paths return false
 * and load in the same WebView. The app is started from IntroActivity, and the test waits for
 * MainActivity to load the server root. assertOpened takes the next intent from the application's
 * start queue, so each call has to follow the link that started it.
 */
package com.weltara.app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltara.app.WebHost;
import com.weltara.app.activity.ChatActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.activity.DetailActivity;
import com.weltara.app.activity.IntroActivity;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.activity.SearchActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PageRoutingTest {
    private WebHost host;
    private String server;

    @Before
    public void setUp() throws Exception {
        // The static page list is reset so that routes set by earlier tests do not carry over.
        TSConstant.pages = new ArrayList<>();
        host = new WebHost();
        server = host.server.url();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void assertOpened(Class<? extends Activity> screen, String url) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(server + url, intent.getStringExtra("url"));
    }

    @Test
    public void linksOpenTheScreenOfTheirTypeOthersLoadInPlace() {
        host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
        // Waits up to the longer limit for the intro to give way to MainActivity and for the
        // server root to load.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.pages.contains(server), 10000));
        MainActivity main = host.top();
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, server + "/goods/goodsView?goodsSeq=3"));
        assertOpened(DetailActivity.class, "/goods/goodsView?goodsSeq=3");
        assertTrue(client.shouldOverrideUrlLoading(web, server + "/mypage/orders"));
        assertOpened(CommonWebActivity.class, "/mypage/orders");
        assertTrue(client.shouldOverrideUrlLoading(web, server + "/goods/search/total?keyword=bag"));
        assertOpened(SearchActivity.class, "/goods/search/total?keyword=bag");
        client.shouldOverrideUrlLoading(web, server + "/chat/chatView?roomSeq=4");
        // Chat is started for a result with request code 10007. The activity's result queue and
        // the application's start queue both record the start, so both are read.
        assertEquals(10007, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertOpened(ChatActivity.class, "/chat/chatView?roomSeq=4");
        // /chat/chatListSeller opens a plain web screen, not a chat room.
        assertTrue(client.shouldOverrideUrlLoading(web, server + "/chat/chatListSeller"));
        assertOpened(CommonWebActivity.class, "/chat/chatListSeller");
        // /main/ and /brand/ paths stay in MainActivity. A false return lets the WebView load
        // them, and no activity is started for either.
        assertFalse(client.shouldOverrideUrlLoading(web, server + "/main/new"));
        assertFalse(client.shouldOverrideUrlLoading(web, server + "/brand/12"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // This time the detail screen is actually opened, to check the route back from it.
        client.shouldOverrideUrlLoading(web, server + "/goods/goodsView?goodsSeq=5");
        assertTrue(host.runUntil(() -> host.top() instanceof DetailActivity, 5000));
        WebView detail = WebHost.webViews(host.top()).get(0);
        // A main page link inside DetailActivity returns true. It must bring back the same
        // MainActivity instance, which then loads /main/best.
        assertTrue(shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, server + "/main/best"));
        assertTrue(host.runUntil(() -> host.top() == main && host.pages.contains(server + "/main/best"), 5000));
    }
}
