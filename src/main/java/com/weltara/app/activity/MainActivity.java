/*
 * Hosts the web storefront in a WebView and drives it from native controls. onCreate sets up the
 * WebView, whose page-start and page-finish events swap the title bar's custom button between a
 * cart and an add-product icon by login type, loads the start page, and maps slide-out menu
 * choices to site paths. onPostCreate wires the title bar buttons and routes any launch URI, while
 * onNewIntent handles a later intent's locale, JavaScript callback, path or URI. Back presses
 * close the menu, then a web layer, then step back in history, and finally ask before finishing.
 */
package com.weltara.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.model.LoginInfo;
import com.weltara.app.util.AlertDialogUtil;
import com.weltara.app.util.TSUtil;
import com.weltara.app.view.MenuView;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.beta.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Every navigation, reload and JavaScript call on this screen goes through this one WebView.
     */
    private WebView webView;

    /**
     * onBackPressed reads its visibility, and the title menu button fills its recentInfo just
     * before opening it.
     */
    private MenuView menuView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        webView = (WebView) findViewById(R.id.webview);

        // initWebView returns the client that receives this listener, so the listener is in place
        // before the first loadUrl below.
        TSUtil.initWebView(this, webView).setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView mWebView, String url, Bitmap favicon) {
                // A SELLER login gets the add-product icon; any other login type, or no login,
                // gets the cart icon. onPageFinished repeats the same choice.
                LoginInfo loginInfo = TSConstant.getLoginInfo();
                int imageRes = R.drawable.icon_title_cart;
                if(loginInfo != null) {
                    if ("SELLER".equals(loginInfo.type)) {
                        imageRes = R.drawable.icon_title_add_product;
                    }
                    setImageCustomButton(imageRes);
                }
                else{
                    setImageCustomButton(R.drawable.icon_title_cart);
                }
            }

            @Override
            public void onPageFinished(WebView mWebView, String url) {
                // 로그인은 페이지가 로딩 될때 cartBtn
                LoginInfo loginInfo = TSConstant.getLoginInfo();
                // The native locale is refreshed from the userLocale cookie after every page load,
                // so native strings follow whatever value the page left there.
                TSLocaleString.setLocale(TSConstant.getCookie("userLocale"));
                int imageRes = R.drawable.icon_title_cart;
                if(loginInfo != null) {
                    if ("SELLER".equals(loginInfo.type)) {
                        imageRes = R.drawable.icon_title_add_product;
                    }
                    setImageCustomButton(imageRes);
                }
                else{
                    setImageCustomButton(R.drawable.icon_title_cart);
                }
            }

            @Override
            public void onReceivedError(WebView mWebView, int errorCode, String description, String failingUrl) {

            }
        });
        // An empty path loads whatever base page loadUrl resolves it to.
        TSUtil.loadUrl(this, webView, "");

        menuView = (MenuView) findViewById(R.id.layout_menu);
        menuView.setBaseActivity(this);
        menuView.setMenuListener(new MenuView.MenuListener() {
            @Override
            public void selectMenu(int position) {
                // Positions 0 to 3 load top-level sections in this WebView, 4 opens the guide in a
                // separate popup, and any other position does nothing.
                if(position == 0){//홈
                    TSUtil.loadUrl(MainActivity.this, webView, "/main/home");
                }else if(position == 1){//신상
                    TSUtil.loadUrl(MainActivity.this, webView, "/main/new");
                }else if(position == 2){//브랜드
                    TSUtil.loadUrl(MainActivity.this, webView, "/main/brand");
                }else if(position == 3){//트랜드
                    TSUtil.loadUrl(MainActivity.this, webView, "/main/trend");
                }else if(position == 4){
                    TSUtil.openPopupWeb(MainActivity.this, "/guide");
                }
            }

            @Override
            public void selectCategory(int categorySeq) {
                // Example: category 12 loads /goods/search/list?cateSeq=12.
                TSUtil.loadUrl(MainActivity.this, webView, "/goods/search/list?cateSeq="+categorySeq);
            }

            @Override
            public void selectMy() {
                TSUtil.loadUrl(MainActivity.this, webView, "/mypage");
            }

            @Override
            public void selectLike() {
                TSUtil.loadUrl(MainActivity.this, webView, "/wish/goods/list");
            }

            @Override
            public void selectRecent(String goodSeq) {
                // The goodSeq argument is not used; the recent list page is loaded the same way
                // for every item.
                TSUtil.loadUrl(MainActivity.this, webView, "/recent");
            }

            @Override
            public void selectMessage() {
                TSUtil.loadUrl(MainActivity.this, webView, "/chat/chatList");
            }

            @Override
            public void selectNotification() {
                TSUtil.loadUrl(MainActivity.this, webView, "/notification/list");
            }

            @Override
            public void selectLogIn() {
                TSUtil.loadUrl(MainActivity.this, webView, "/login/loginPage");
            }

            @Override
            public void selectJoinIn() {
                // Joining and logging in open the same login page.
                TSUtil.loadUrl(MainActivity.this, webView, "/login/loginPage");
            }

            @Override
            public void selectChangeIp() {
            }

            @Override
            public void selectCharge() {
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The title text is left blank because the logo image is shown in its place.
        setTitleText("");
        showLogoImage(true);
        setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the menu opens, the page's latest recently viewed goods are fetched;
                // WebView delivers the result on the main thread as a JSON-encoded string.
                webView.evaluateJavascript("weltara.util.recentGoods.getLatest()", new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object recentGoods) {
                        handleRecentGoods((String) recentGoods);
                    }

                    public void handleRecentGoods(String latestInfo) {
                        TSLogger.d("getLatest = " + latestInfo);
                        try {
                            // If the value does not parse as a JSON object, recentInfo keeps its
                            // previous value and the menu still opens below.
                            menuView.recentInfo = new JSONObject(latestInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        menuView.openMenu();
                    }
                });
            }
        });
        setImageMenuButton(R.drawable.icon_title_menu);
        setImageSearchButton(R.drawable.icon_title_search);
        // Starts as the cart icon; the page listeners switch it for seller logins on each load.
        setImageCustomButton(R.drawable.icon_title_cart);
        showSearchButton(true);
        showCustomButton(true);
        setSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtil.loadUrl(MainActivity.this, webView, "/goods/search/total");
            }
        });
        setCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 로그인 상태따라 판매자면 상품등록 페이지 웹쪽으로 호출
                LoginInfo loginInfo = TSConstant.getLoginInfo();
                if(loginInfo != null) {
                    if("SELLER".equals(loginInfo.type)){
                        // Sellers start product registration through a page function with no
                        // result callback; everyone else, logged in or not, goes to /cart.
                        webView.evaluateJavascript("weltara.webApp.registGoods()", null);
                    }
                    else{
                        TSUtil.loadUrl(MainActivity.this, webView, "/cart");
                    }
                }
                else{
                    TSUtil.loadUrl(MainActivity.this, webView, "/cart");
                }
            }
        });
        setLogoImageListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TSUtil.loadUrl(MainActivity.this, webView, "/main/home");
            }
        });
        if(getIntent() != null) {
            if(getIntent().getData() != null) {
                TSLogger.d("intent = " + getIntent().getData().getHost());
            }
        }
        // A launch URI is routed through handleUri just as one arriving later in onNewIntent.
        if(getIntent().getData() != null){
            Uri intentUrl = getIntent().getData();
            TSLogger.d("onnewintent = " + intentUrl.getHost());
            handleUri(intentUrl);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TSLogger.e("#### onNewIntent 1");
        // Only the first extra found is acted on, in this order: language, callback, url, then the
        // data URI. Example: an intent carrying both url and callback only runs the callback.
        if(intent != null) {
            TSLogger.e("#### onNewIntent 2");
            String url = intent.getStringExtra("url");
            String callbackId = intent.getStringExtra("callback");
            // Senders must use this exact key; a language change also reloads the home page so it
            // renders in the new locale.
            String localeId = intent.getStringExtra("languege");
            if(localeId != null) {
                TSLogger.d("onnewintent language = " + localeId);
                TSLocaleString.setLocale(localeId);
                TSUtil.loadUrl(this, webView, "/main/home");
            }
            else if(callbackId != null){
                // The callback extra is evaluated as JavaScript in the page exactly as received.
                callCallback(callbackId);
            }
            else if(url != null){
                TSUtil.loadUrl(this, webView, url);
            }
            else if(intent.getData() != null) {
                Uri intentUrl = intent.getData();
                TSLogger.d("onnewintent = " + intentUrl.getHost());
                handleUri(intentUrl);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Each press performs only one of the steps: hide the menu, close a layer, go back in
        // history, or ask to exit.
        if(menuView.getVisibility() == View.VISIBLE){
            menuView.setVisibility(View.GONE);
        }
        else {
            // A true result means closing a layer used up this press.
            if(callCloseLayer(null)){
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                AlertDialogUtil.showAlertDialog(this, TSLocaleString.getExit(), TSLocaleString.getCheck(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                }, TSLocaleString.getNope(), new DialogInterface.OnClickListener() {
                    // The negative button only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }
    }

    @Override
    protected void refresh() {
        webView.reload();
    }

    @Override
    protected void callCallbackWithJson(String jsonText) {
        // Example: with uploadCallback set to done and jsonText {"ok":true}, the page runs
        // done({"ok":true}); jsonText must already be a valid JavaScript expression.
        webView.evaluateJavascript(uploadCallback+"("+jsonText+")", null);
    }

    @Override
    protected void callCallback(String callackId) {
        // The id is run as a complete script, so it must be a whole expression such as a function
        // call.
        webView.evaluateJavascript(callackId, null);
    }

    @Override
    protected void goCart(String url) {
        TSLogger.e("MainActivity goCart");
        TSUtil.loadUrl(MainActivity.this, webView, url);
    }

    private void handleUri(Uri data){
        // Only URIs whose parsed map has a command key are acted on; all others are ignored.
        HashMap<String, String> scheme = TSUtil.parseScheme(data.toString());
        if(scheme.containsKey("command")){
            String command = scheme.get("command");
            // With no pages recorded in TSConstant.pages, the same URI is handed to IntroActivity
            // and this activity finishes instead of handling it here.
            if(TSConstant.pages.size() == 0){
                Intent intent = new Intent(this, IntroActivity.class);
                intent.setData(data);
                startActivity(intent);
                finish();
                return;
            }
            // callOpenDetailView is the only command handled: its url is URL-decoded, for example
            // %2Fgoods%2F1 to /goods/1, expanded to a full URL, and opened as a detail view.
            if(command.equals("callOpenDetailView")){
                String url = scheme.get("url");
                url = TSUtil.getURLDecode(url);
                url = TSUtil.getFullUrl(url);
                TSUtil.openDetail(this, url);
            }
        }
    }
}
