package com.weltara.app.activity;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.util.TSUtil;
import com.weltara.shopserver.ShopServer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the screen tests: a WebView that keeps every script the app sends to its
 * page, plus the page's side of a link and the state the intro screen leaves.
 */
@Implements(WebView.class)
public class ScriptRecorder extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public static List<String> scripts(WebView webView) {
        return ((ScriptRecorder) Shadow.extract(webView)).scripts;
    }

    /** The page opens a URL: the WebViewClient decides whether the WebView loads it itself. */
    @SuppressWarnings("deprecation")
    public static boolean open(WebView webView, String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        if (!handled) {
            webView.loadUrl(url);
        }
        return handled;
    }

    /** What IntroActivity keeps from the init call: the page routing list and the message sets. */
    public static void initAsIntro(ShopServer server) throws Exception {
        try (InputStream in = new URL(server.url() + "/app/v1/init").openStream()) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
            TSConstant.pages = TSUtil.fromJson(data.getJSONArray("page"));
            TSLocaleString.setMessages(data.getJSONObject("messages"));
        }
        TSConstant.cookies = "";
        TSConstant.callCloseCurrentWebViewCallback = null;
    }
}
