/*
 * Shows the page from the intent's "url" extra in a scroll-observing WebView under a title bar.
 * The title bar starts fully transparent and fades toward 95% opaque white over the first 300
 * units of vertical scroll. Page starts whose url contains "cart" show a margin view and hide both
 * title buttons; other pages clear the title and hide the margin. The share-icon button and the
 * custom button run page script, and the page sets the custom button's like icon back through
 * callLikeState. As in the other web screens, back walks the WebView history, and a url from
 * onNewIntent clears the earlier history once its page has finished.
 */
package com.weltara.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.model.LoginInfo;
import com.weltara.app.util.TSUtil;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.app.webview.ObservableWebView;
import com.weltara.beta.R;

public class DetailActivity extends BaseActivity {
    private ObservableWebView webView;
    /** Set by a new intent's url: the history is cleared once that page has finished. */
    private boolean clearHistoryPending;

    private LoginInfo loginInfo;

    private LinearLayout titleLayout;
    private ImageButton searchButton;
    private ImageButton customButton;

    private View marginView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        webView = (ObservableWebView) findViewById(R.id.webview);

        marginView = findViewById(R.id.v_margin);

        titleLayout = (LinearLayout) findViewById(R.id.view_title);
        searchButton = (ImageButton) titleLayout.findViewById(R.id.button_search);
        customButton = (ImageButton) titleLayout.findViewById(R.id.button_custom);
        // Alpha 0 keeps the title bar fully transparent until the scroll callback raises it.
        titleLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));


        CustomWebViewClient customWebViewClient = TSUtil.initWebView(this, webView);
        customWebViewClient.setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is a plain substring test on the whole url, so "cart" anywhere, even in the
                // query, counts. The else branch does not show the hidden buttons again; only
                // onPostCreate makes them visible.
                if (url.contains("cart")) {
                    marginView.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                    customButton.setVisibility(View.GONE);
                } else {
                    setTitleText("");
                    marginView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing after the new page is current leaves it as the only history entry.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        String url = getIntent().getStringExtra("url");

        TSUtil.loadUrl(this, webView, url);

        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // At or past 300 the alpha is capped at (int)(255 * 0.95) = 242.
                if (t >= 300) {
                    titleLayout.setBackgroundColor(Color.argb((int) (255 * 0.95), 255, 255, 255));
                } else {
                    // This is a linear fade below the cap: t = 150 gives (150 / 300) * 255 * 0.95
                    // = 121.125, cast to 121. The float cast prevents t / 300 from
                    // integer-dividing to 0.
                    titleLayout.setBackgroundColor(Color.argb((int) (((float) t / 300) * 255 * 0.95), 255, 255, 255));
                }

            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The login is read once per creation, so later login changes are not picked up by this
        // field.
        loginInfo = TSConstant.getLoginInfo();

        setTitleText("");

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
        // The search slot is reused as a share button; its listener runs the page's url-copy
        // function.
        setImageSearchButton(R.drawable.icon_title_share);

        // Both buttons start visible and stay that way until a cart page start hides them.
        showSearchButton(true);
        showCustomButton(true);
        showTitleLine(false);

        setSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.evaluateJavascript("weltara.app.goods.goodsUrlClipBoardCopy()", null);
            }
        });

        setCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bookmark toggle is done by the page itself; in this class the icon changes
                // only when callLikeState is called.
                webView.evaluateJavascript("weltara.app.goods.updateBookmark()", null);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String url = intent.getStringExtra("url");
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
    protected void refresh() {
        webView.reload();
    }

    @Override
    protected void callCallbackWithJson(String json) {
        webView.evaluateJavascript(uploadCallback + "(" + json + ")", null);
    }

    @Override
    public void callLikeState(boolean isLike) {
        // true selects the icon_title_like_on drawable and false selects icon_title_like.
        setImageCustomButton(isLike ? R.drawable.icon_title_like_on : R.drawable.icon_title_like);
    }

    @Override
    protected void callCallback(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    protected void goCart(String url) {
        TSLogger.e("DetailActivity goCart");
        TSUtil.loadUrl(this, webView, url);
    }
}
