/*
 * Checks TSUtil's string helpers and page routing together with the cookie parsing in TSConstant.
 * parseScheme and getUrlParamsToMap turn app scheme links and API paths into maps. match compares
 * a URL with a pattern that has a trailing *. openPage starts a screen chosen by the type that
 * TSConstant.pages gives the path. The tests overwrite the static server URL, page list and cookie
 * string, and leave them set when they end.
 */
package com.weltara.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weltara.app.activity.ChatActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.activity.DetailActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.model.LoginInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TSUtilTest {
    private static final String SERVER = "http://shop.test";

    @Test
    public void schemeAndUrlParameters() {
        // Traced: the text before :// goes under scheme and the text up to ? under command,
        // followed by the pairs. Values stay percent-encoded (Red%20Shoes). The key empty, which
        // has no value, and flag, which has no =, are both dropped.
        Map<String, String> m = TSUtil.parseScheme("weltara://callSetTitle?title=Red%20Shoes&empty=&flag");
        assertEquals("weltara", m.get("scheme"));
        assertEquals("callSetTitle", m.get("command"));
        assertEquals("Red%20Shoes", m.get("title"));
        assertFalse(m.containsKey("empty") || m.containsKey("flag"));
        assertEquals(Map.of("scheme", "weltara", "command", "hideIndicator"), TSUtil.parseScheme("weltara://hideIndicator"));
        // Without :// the input yields an empty map, not a command.
        assertTrue(TSUtil.parseScheme("hideIndicator").isEmpty());

        // Unlike parseScheme, this decodes values as form data: a%2Bb+c becomes a+b c, because %2B
        // turns into a plus sign and + into a space. The path before ? goes under command, and
        // empty values are dropped.
        assertEquals(Map.of("command", "/api/upload", "goodsSeq", "3", "title", "a+b c"),
                TSUtil.getUrlParamsToMap("/api/upload?goodsSeq=3&title=a%2Bb+c&empty="));
        // A query parameter named command replaces the path stored under that key.
        assertEquals("/api/chat", TSUtil.getUrlParamsToMap("/api/upload?command=%2Fapi%2Fchat").get("command"));
        assertEquals(Map.of("command", "/api/upload"), TSUtil.getUrlParamsToMap("/api/upload"));
    }

    @Test
    public void matchAndOpenPage() throws Exception {
        assertTrue(TSUtil.match(SERVER + "/main/home", SERVER + "/main/*"));
        // The * matches only after the literal prefix /main/, so /mainpage fails.
        assertFalse(TSUtil.match(SERVER + "/mainpage", SERVER + "/main/*"));
        assertTrue(TSUtil.match(SERVER + "/goods/goodsView?goodsSeq=1", SERVER + "/goods/goodsView?goodsSeq=*"));

        // The default server URL must use https before the test replaces it with SERVER.
        assertTrue(TSConstant.getServerUrl().startsWith("https://"));
        TSConstant.setServerUrl(SERVER);
        TSConstant.pages = new ArrayList<>();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("url", "/start")).setup().get();
        // With an empty page list no path has a type, so openPage returns false and starts
        // nothing.
        assertFalse(TSUtil.openPage(detail, "/chat/chatView?roomSeq=1"));
        // Patterns are relative to the server URL and have a trailing *. Each entry gives a type:
        // COMMON, GOODS, CHAT or LIVE.
        TSConstant.pages = TSUtil.fromJson(new JSONArray()
                .put(new JSONObject().put("url", "/goods/*").put("type", "COMMON"))
                .put(new JSONObject().put("url", "/goods/goodsView*").put("type", "GOODS"))
                .put(new JSONObject().put("url", "/chat/chatView*").put("type", "CHAT"))
                .put(new JSONObject().put("url", "/live*").put("type", "LIVE")));
        // From DetailActivity a goods view link opens CommonWebActivity, and SERVER is prefixed to
        // the path in the url extra.
        assertTrue(TSUtil.openPage(detail, "/goods/goodsView?goodsSeq=2"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(SERVER + "/goods/goodsView?goodsSeq=2", started.getStringExtra("url"));
        assertTrue(TSUtil.openPage(detail, "/chat/chatView?roomSeq=1"));
        assertEquals(ChatActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A LIVE path is not opened from here, and a link to another host matches no pattern, so
        // both calls return false.
        assertFalse(TSUtil.openPage(detail, "/live/7"));
        assertFalse(TSUtil.openPage(detail, "http://other.test/goods/1"));
        CommonWebActivity common = Robolectric.buildActivity(CommonWebActivity.class, new Intent().putExtra("url", "/start")).setup().get();
        // From CommonWebActivity even a /goods/ path is not opened. The assertNull shows that none
        // of the false calls started an activity.
        assertFalse(TSUtil.openPage(common, "/goods/1"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cookiesAndLoginInfo() {
        String session = "0123456789ABCDEF0123";
        // ALI is the login JSON AES-encoded with the first 16 characters of JSESSIONID as the key,
        // so getLoginInfo can only decode it when both cookies are present.
        String ali = TSUtil.AES_Encode("{\"id\":\"u7\",\"type\":\"SELLER\"}", session.substring(0, 16)).trim();
        // The cookie header is stored quoted, as JSONObject.quote gives it, and that is the form
        // getCookie must read.
        TSConstant.cookies = JSONObject.quote("userLocale=ko; JSESSIONID=" + session + "; ALI=" + ali);
        assertEquals("ko", TSConstant.getCookie("userLocale"));
        assertNull(TSConstant.getCookie("WAAL"));
        LoginInfo login = TSConstant.getLoginInfo();
        assertEquals("u7", login.userId);
        assertEquals("SELLER", login.type);

        // An ALI value that is not Base64, or an ALI without JSESSIONID to take the key from, must
        // give null rather than throw.
        TSConstant.cookies = JSONObject.quote("JSESSIONID=" + session + "; ALI=not-base64!");
        assertNull(TSConstant.getLoginInfo());
        TSConstant.cookies = JSONObject.quote("userLocale=ko; ALI=" + ali);
        assertNull(TSConstant.getLoginInfo());
    }
}
