package com.weltara.app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltara.app.WebHost;
import com.weltara.app.activity.ChatActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.activity.DetailActivity;
import com.weltara.app.activity.IntroActivity;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.activity.PayWebActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.view.LayerWebView;
import com.weltara.app.view.PopupCartView;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private WebHost host;
    private String server;
    private MainActivity main;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TSConstant.pages = new ArrayList<>();
        // Clears the static close callback so that none left by an earlier test runs here.
        TSConstant.callCloseCurrentWebViewCallback = null;
        host = new WebHost();
        server = host.server.url();
        host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.pages.contains(server), 10000));
        main = host.top();
        web = main.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private static boolean send(WebView view, String command) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weltara://" + command);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private <T extends Activity> T opened(Class<T> screen, String path) {
        assertTrue(path, host.runUntil(() -> screen.isInstance(host.top()) && host.pages.contains(server + path), 5000));
        return host.top();
    }

    private static WebView webOf(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void titleGoesToScreenOrLayerAndLayersOpenAndCloseWithCallback() {
        assertTrue(send(web, "callSetTitle?title=Red%20Shoes"));
        // The title arrives still encoded as Red%20Shoes, since parseScheme keeps the encoding,
        // and must be shown decoded and centred.
        assertEquals("Red Shoes", text(main, R.id.text_title));
        assertEquals(Gravity.CENTER, ((TextView) main.findViewById(R.id.text_title)).getGravity());

        send(web, "callOpenLayer?url=%2Fmain%2Fnew");
        // The layer is a LayerWebView added to MainActivity's layerWebViewList. It has its own
        // WebView, which loads /main/new.
        LayerWebView layer = main.layerWebViewList.get(0);
        WebView layerWeb = layer.getWebView();
        assertTrue(host.runUntil(() -> host.pages.contains(server + "/main/new"), 5000));
        // A title sent from the layer changes only the layer's title bar, and the main title stays
        // Red Shoes.
        send(layerWeb, "callSetTitle?title=Size%20guide");
        assertEquals("Size guide", text(layer, R.id.layer_text_title));
        assertEquals("Red Shoes", text(main, R.id.text_title));
        // Inside a layer a goods link is not routed to a new screen: the call returns false, the
        // link loads in the layer, and no activity starts.
        assertFalse(shadowOf(layerWeb).getWebViewClient().shouldOverrideUrlLoading(layerWeb, server + "/goods/goodsView?goodsSeq=1"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A layer opened from a layer is stacked on top, giving two, and its close button removes
        // only that one.
        send(layerWeb, "callOpenLayer?url=%2Fevent");
        assertEquals(2, main.layerWebViewList.size());
        main.layerWebViewList.get(1).findViewById(R.id.layer_button_close).performClick();
        assertEquals(1, main.layerWebViewList.size());
        // callCloseLayer removes the remaining layer, detaches its view and runs the callback in
        // the main WebView in javascript: form.
        send(layerWeb, "callCloseLayer?callback=weltara.cart.refresh()");
        assertEquals("javascript:weltara.cart.refresh()", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(main.layerWebViewList.isEmpty());
        assertNull(layer.getParent());
    }

    @Test
    public void aScriptsPopupWindowGetsItsOwnWebView() {
        // Imitates the message WebView sends when a page script opens a window. onCreateWindow
        // must return true and place a new WebView, distinct from the caller, in the transport.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, created));
        assertNotNull(transport.getWebView());
        assertNotSame(web, transport.getWebView());
    }

    @Test
    public void popupCartHidesAfterThreeSecondsAndItsButtonGoesToCart() {
        // title, msgBtn and url become the popup's text, its button label and the path the button
        // loads.
        send(web, "callShowPopupCart?title=Added&msgBtn=Go%20to%20cart&url=%2Fcart");
        PopupCartView popup = main.popupCartView;
        assertEquals("Added", text(popup, R.id.text_cart));
        assertEquals("Go to cart", text(popup, R.id.button_cart));
        // After two of the three seconds the same popup must still be shown. Within three more
        // seconds it must be gone, cleared from popupCartView and detached.
        host.run(2000);
        assertSame(popup, main.popupCartView);
        assertTrue(host.runUntil(() -> main.popupCartView == null, 3000));
        assertNull(popup.getParent());

        send(web, "callShowPopupCart?title=Added&msgBtn=Go&url=%2Fcart");
        // Tapping the button loads /cart in the main WebView and clears popupCartView.
        main.popupCartView.findViewById(R.id.button_cart).performClick();
        assertTrue(host.runUntil(() -> (server + "/cart").equals(shadowOf(web).getLastLoadedUrl()), 2000));
        assertNull(main.popupCartView);
    }

    @Test
    public void detailViewLikeStateAndIndicators() {
        // The url value is itself fully encoded, query included: %3F and %3D decode to ? and =.
        send(web, "callOpenDetailView?url=%2Fgoods%2FgoodsView%3FgoodsSeq%3D4");
        DetailActivity detail = opened(DetailActivity.class, "/goods/goodsView?goodsSeq=4");
        WebView detailWeb = webOf(detail);
        View like = detail.findViewById(R.id.button_custom);
        send(detailWeb, "callLikeState?isLike=true");
        // isLike picks the background drawable of the title bar's custom button, and the check
        // reads which resource that drawable came from.
        assertEquals(R.drawable.icon_title_like_on, shadowOf(like.getBackground()).getCreatedFromResId());
        send(detailWeb, "callLikeState?isLike=false");
        assertEquals(R.drawable.icon_title_like, shadowOf(like.getBackground()).getCreatedFromResId());

        send(detailWeb, "showIndicator");
        // showIndicator blocks touches with FLAG_NOT_TOUCHABLE on the detail window, and
        // hideIndicator clears the flag.
        assertTrue((detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        send(detailWeb, "hideIndicator");
        assertEquals(0, detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void webAndPaymentViewsCloseWithCallbacks() {
        send(web, "callOpenWebView?url=%2Fevent%2F1");
        CommonWebActivity common = opened(CommonWebActivity.class, "/event/1");
        // A payment page opens in PayWebActivity above the common screen, titled Payment.
        send(webOf(common), "callOpenPaymentView?url=%2Forder%2Fpay");
        PayWebActivity pay = opened(PayWebActivity.class, "/order/pay");
        assertEquals("Payment", text(pay, R.id.text_title));

        // Closing the payment screen runs the callback in the screen beneath it. Here the
        // evaluated script is the bare callback, unlike the javascript: form used for layers.
        send(webOf(pay), "callCloseCurrentWebView?callback=weltara.order.done()");
        assertTrue(host.runUntil(() -> host.top() == common, 5000));
        assertEquals("weltara.order.done()", shadowOf(webOf(common)).getLastEvaluatedJavascript());

        // callCloseWebView closes the common screen in the same way, returning to MainActivity.
        send(webOf(common), "callCloseWebView?callback=weltara.reload()");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        assertEquals("weltara.reload()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void chatCommandsSearchCountAndLanguageChange() {
        // Chat is reached through a routed link, not through a command.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server + "/chat/chatView?roomSeq=2");
        ChatActivity chat = opened(ChatActivity.class, "/chat/chatView?roomSeq=2");
        WebView chatWeb = webOf(chat);
        // searchCnt is shown as given in the chat's result text.
        send(chatWeb, "callSetSearchCnt?searchCnt=4");
        assertEquals("4", text(chat, R.id.text_result));
        // Opens a panel inside the chat screen with its own title, which loads /shop/3.
        send(chatWeb, "callOpenChatOtherView?title=Shop%20A&url=%2Fshop%2F3");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_other).getVisibility());
        assertEquals("Shop A", text(chat, R.id.text_other_title));
        assertTrue(host.runUntil(() -> host.pages.contains(server + "/shop/3"), 5000));
        // refresh=true closes the chat and reloads the main WebView exactly once.
        send(chatWeb, "callChatViewClose?refresh=true");
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The command starts MainActivity with the language in the languege extra, and the main
        // WebView then loads /main/home. peekNextStartedActivity leaves the intent in the queue.
        send(web, "callChangeLanguege?languege=ja");
        Intent language = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), language.getComponent().getClassName());
        assertEquals("ja", language.getStringExtra("languege"));
        assertTrue(host.runUntil(() -> (server + "/main/home").equals(shadowOf(web).getLastLoadedUrl()), 5000));
    }
}
