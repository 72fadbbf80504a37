/*
 * Hosts one WebView that loads the page named by the intent's "url" extra, and lets both the title
 * bar's menu button and the system back key step back through that WebView's history before
 * closing. On each page start and finish, the page listener sets the custom title button icon from
 * the stored login type. Each finish also applies the locale read from the userLocale cookie. A
 * url arriving through onNewIntent loads into the same WebView and sets clearHistoryPending, so
 * the earlier history is dropped once that page finishes. The base class's callback hooks are
 * answered by evaluating script in this WebView.
 */
package com.weltara.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.model.LoginInfo;
import com.weltara.app.util.TSUtil;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.beta.R;

public class CommonWebActivity extends BaseActivity {
    private WebView webView;
    /** Set by a new intent's url: the history is cleared once that page has finished. */
    private boolean clearHistoryPending;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_web);

        webView = (WebView) findViewById(R.id.webview);

        CustomWebViewClient customWebViewClient = TSUtil.initWebView(this, webView);
        // The listener is attached before the first loadUrl below, so that load's page events
        // already go through it.
        customWebViewClient.setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LoginInfo loginInfo = TSConstant.getLoginInfo();
                if (loginInfo != null) {
                    // A SELLER login gets the add-product icon and any other login type the cart
                    // icon; with no login stored, the icon is left as it was.
                    setImageCustomButton("SELLER".equals(loginInfo.type) ? R.drawable.icon_title_add_product : R.drawable.icon_title_cart);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing here, after the new page has become the current entry, leaves it as the
                // only entry, so a later back press closes the activity instead of returning to
                // older pages.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }
                LoginInfo loginInfo = TSConstant.getLoginInfo();
                // The cookie is re-read after every finished page, so a change to userLocale takes
                // effect on the next load.
                TSLocaleString.setLocale(TSConstant.getCookie("userLocale"));

                if (loginInfo != null) {
                    setImageCustomButton("SELLER".equals(loginInfo.type) ? R.drawable.icon_title_add_product : R.drawable.icon_title_cart);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        // A missing extra yields null, which is passed to loadUrl unchanged.
        String url = getIntent().getStringExtra("url");

        TSUtil.loadUrl(this, webView, url);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setTitleText("");

        // The menu button works as a back button: it goes one history step back, or finishes when
        // no history is left.
        setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        setImageMenuButton(R.drawable.icon_title_back);

        showSearchButton(false);
        showCustomButton(false);

        // The custom button's clicks do nothing in this screen; only its icon is changed by the
        // page events.
        setCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String url = intent.getStringExtra("url");
        // A null url leaves both the current page and the history untouched.
        if (url != null) {
            clearHistoryPending = true;
            TSUtil.loadUrl(this, webView, url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void callCloseWebView(String callback) {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity in the
        // task, this one included, and the callback extra is delivered with that intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (callback != null) {
            intent.putExtra("callback", callback);
        }
        startActivity(intent);
    }

    @Override
    protected void refresh() {
        webView.reload();
    }

    @Override
    protected void callCallbackWithJson(String json) {
        // The json is wrapped as the single argument of a call to the function named by
        // uploadCallback; for example, "onUpload" with {"a":1} runs onUpload({"a":1}). The
        // script's result is discarded.
        webView.evaluateJavascript(uploadCallback + "(" + json + ")", null);
    }

    @Override
    protected void callCallback(String script) {
        webView.evaluateJavascript(script, null);
    }
}
