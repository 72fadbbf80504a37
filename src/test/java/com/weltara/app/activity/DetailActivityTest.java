package com.weltara.app.activity;

import static com.weltara.app.activity.ScriptRecorder.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltara.app.WebHost;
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
public class DetailActivityTest {
    private WebHost host;
    private DetailActivity detail;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        ScriptRecorder.initAsIntro(host.server);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private void openDetail(String path) {
        // As TSUtil.openDetail starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("url", host.server.url() + path)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Starts the activity with the url extra and CLEAR_TOP|SINGLE_TOP flags, then waits up to
        // 5000 ms for that path to load.
        detail = host.launch(DetailActivity.class, intent);
        webView = detail.findViewById(R.id.webview);
        loaded(path);
    }

    private void loaded(String path) {
        assertTrue(host.runUntil(() -> host.pages.contains(host.server.url() + path), 5000));
    }

    private int titleAlpha() {
        // Reads only the alpha byte of the title background colour, from 0 (transparent) to 255
        // (opaque).
        return Color.alpha(((ColorDrawable) detail.findViewById(R.id.view_title).getBackground()).getColor());
    }

    private int icon(int id) {
        // The drawable resource each title button's background was created from, compared with
        // R.drawable ids.
        return shadowOf(detail.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void productPageFadesInTitleRunsShareAndLikeAndShowsLikeState() {
        openDetail("/goods/goodsView?goodsSeq=7");
        // Unscrolled, the bar is fully transparent; at 150 px the alpha is 121, and at 900 px it
        // is 242, still short of 255.
        assertEquals(0, titleAlpha());
        webView.scrollTo(0, 150);
        assertEquals(121, titleAlpha());
        webView.scrollTo(0, 900);
        assertEquals(242, titleAlpha());

        // On product pages button_search carries the share icon.
        assertEquals(R.drawable.icon_title_share, icon(R.id.button_search));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_search).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_custom).getVisibility());
        assertEquals(R.drawable.icon_title_like, icon(R.id.button_custom));
        detail.findViewById(R.id.button_search).performClick();
        assertEquals("weltara.app.goods.goodsUrlClipBoardCopy()", shadowOf(webView).getLastEvaluatedJavascript());
        detail.findViewById(R.id.button_custom).performClick();
        assertEquals("weltara.app.goods.updateBookmark()", shadowOf(webView).getLastEvaluatedJavascript());

        // The like icon follows the state the page reports, both on and off.
        open(webView, "weltara://callLikeState?isLike=true");
        assertEquals(R.drawable.icon_title_like_on, icon(R.id.button_custom));
        open(webView, "weltara://callLikeState?isLike=false");
        assertEquals(R.drawable.icon_title_like, icon(R.id.button_custom));
    }

    @Test
    public void cartPageFromThePopupHidesTheButtons() {
        openDetail("/goods/goodsView?goodsSeq=7");
        View margin = detail.findViewById(R.id.v_margin);
        // The margin view is hidden on product pages and shown once the cart page loads.
        assertEquals(View.GONE, margin.getVisibility());

        open(webView, "weltara://callShowPopupCart?title=Added&msgBtn=Cart&url=%2Fcart");
        detail.findViewById(R.id.button_cart).performClick();
        loaded("/cart");
        assertEquals(View.VISIBLE, margin.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.button_search).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.button_custom).getVisibility());
    }

    @Test
    public void backStepsThroughHistoryAndAnotherProductReplacesIt() {
        openDetail("/goods/goodsView?goodsSeq=7");
        // A product link opened in place makes open report false and loads into the same WebView,
        // adding a history entry.
        assertFalse(open(webView, host.server.url() + "/goods/goodsView?goodsSeq=8"));
        loaded("/goods/goodsView?goodsSeq=8");
        open(webView, "weltara://callSetTitle?title=Red%20shoes");
        assertEquals("Red shoes", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());

        // button_menu acts as back: with history available it returns to goodsSeq=7 and the
        // activity stays open.
        detail.findViewById(R.id.button_menu).performClick();
        assertEquals(host.server.url() + "/goods/goodsView?goodsSeq=7", webView.getOriginalUrl());
        assertFalse(detail.isFinishing());

        open(webView, "weltara://callOpenDetailView?url=%2Fgoods%2FgoodsView%3FgoodsSeq%3D9");
        loaded("/goods/goodsView?goodsSeq=9");
        // callOpenDetailView replaces rather than stacks: host.stack still holds one activity, the
        // title is cleared and the history is empty, so the next back finishes the activity.
        assertEquals(1, host.stack.size());
        assertEquals("", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());
        assertFalse(webView.canGoBack());
        detail.findViewById(R.id.button_menu).performClick();
        assertTrue(detail.isFinishing());
    }
}
