/*
 * Robolectric tests for the shop's main screen, run against WebHost's local server. They cover the
 * title buttons and their targets, the custom button changing for a seller login, the order in
 * which back presses are handled, and what each kind of new intent does. setUp clears static pages
 * and cookies and records the server's base URL, which the expected URLs are built from.
 */
package com.weltara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltara.app.WebHost;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private WebHost host;
    /**
     * The server's base URL. Expected page URLs are this plus a path, e.g. server + "/cart".
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        TSConstant.pages = new ArrayList<>();
        TSConstant.cookies = "";
        host = new WebHost();
        server = host.server.url();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }


    private static WebView web(MainActivity main) {
        return main.findViewById(R.id.webview);
    }

    /**
     * Gives the resource id the button's background drawable was created from, so it can be
     * compared with R.drawable ids.
     */
    private static int icon(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void homePageAndTitleButtons() {
        MainActivity main = host.startShop();
        WebView web = web(main);
        for (int id : new int[]{R.id.button_menu, R.id.image_logo, R.id.button_search, R.id.button_custom}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // Without a seller login the custom button shows the cart icon, and a click loads /cart.
        assertEquals(R.drawable.icon_title_cart, icon(main.findViewById(R.id.button_custom)));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        main.findViewById(R.id.button_custom).performClick();
        assertEquals(server + "/cart", shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.image_logo).performClick();
        assertEquals(server + "/main/home", shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.button_search).performClick();
        // Search opens a separate SearchActivity, which must then load /goods/search/total.
        assertTrue(host.runUntil(() -> host.top() instanceof SearchActivity, 5000));
        assertTrue(host.runUntil(() -> host.pages.contains(server + "/goods/search/total"), 5000));
    }

    @Test
    public void sellerLoginGetsAddProduct() {
        // The seller login is set up before startShop, so the custom button becomes add-product
        // and runs a page script instead of loading a URL.
        host.server.login("s1", "SELLER");
        MainActivity main = host.startShop();
        assertEquals("s1", TSConstant.getLoginInfo().userId);
        assertEquals(R.drawable.icon_title_add_product, icon(main.findViewById(R.id.button_custom)));
        main.findViewById(R.id.button_custom).performClick();
        assertEquals("weltara.webApp.registGoods()", shadowOf(web(main)).getLastEvaluatedJavascript());
    }

    @Test
    public void backClosesMenuThenLayerThenGoesBackThenAsksToExit() {
        MainActivity main = host.startShop();
        WebView web = web(main);
        main.findViewById(R.id.button_menu).performClick();
        // Opening the menu asks the page for its recent goods; answerScript replies with "{}".
        assertTrue(WebHost.answerScript("weltara.util.recentGoods.getLatest()", "{}", web));
        View menu = main.findViewById(R.id.layout_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, menu.getVisibility());

        // The page navigates to a callOpenLayer link, which adds one layer WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weltara://callOpenLayer?url=%2Fevent");
        assertEquals(1, main.layerWebViewList.size());
        main.onBackPressed();
        assertEquals(0, main.layerWebViewList.size());

        main.findViewById(R.id.image_logo).performClick();
        // Stepping after the logo click gives the WebView history, so the next back press calls
        // goBack once instead of asking to exit.
        host.step();
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit the app?", shadowOf(exit).getMessage());
        assertEquals(View.VISIBLE, exit.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Confirming exit closes the activity, which leaves the stack empty.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void newIntentsChangeLanguageRunCallbackLoadUrlOrOpenDeepLink() {
        MainActivity main = host.startShop();
        WebView web = web(main);
        // The extra key is spelled "languege". It switches the locale to "ko" and reloads the home
        // page.
        host.stack.get(0).newIntent(new Intent(main, MainActivity.class).putExtra("languege", "ko"));
        assertEquals("ko", TSLocaleString.getLocaleStr());
        assertEquals(server + "/main/home", shadowOf(web).getLastLoadedUrl());
        // A "callback" extra is evaluated as script on the page.
        host.stack.get(0).newIntent(new Intent(main, MainActivity.class).putExtra("callback", "weltara.reload()"));
        assertEquals("weltara.reload()", shadowOf(web).getLastEvaluatedJavascript());
        // A relative "url" extra is loaded prefixed with the server URL.
        host.stack.get(0).newIntent(new Intent(main, MainActivity.class).putExtra("url", "/brand/3"));
        assertEquals(server + "/brand/3", shadowOf(web).getLastLoadedUrl());

        // A deep link arriving by newIntent opens DetailActivity with the decoded url, in the same
        // way the intro passes it on.
        host.stack.get(0).newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("weltara://callOpenDetailView?url=%2Fgoods%2FgoodsView%3FgoodsSeq%3D9")));
        assertTrue(host.runUntil(() -> host.top() instanceof DetailActivity, 5000));
        assertEquals(server + "/goods/goodsView?goodsSeq=9", host.top().getIntent().getStringExtra("url"));
    }
}
