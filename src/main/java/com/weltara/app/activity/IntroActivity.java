/*
 * Runs the launch sequence: a permission check, a delayed init request, an optional update dialog,
 * then a WebView load of appInfo whose finished page starts MainActivity. On Android M and later,
 * missing storage, camera or audio permissions are requested first and init continues from the
 * permission result; earlier versions go straight to init. The init response supplies the page
 * list, localized messages and an update status. The messages are kept only if they validate;
 * otherwise the saved copy is used. The update status chooses between continuing, a forced or
 * optional store update, and exiting. A load error sets appInfoFailed, which stops the finish
 * callback from starting MainActivity.
 */
package com.weltara.app.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.network.FailureListener;
import com.weltara.app.network.NetworkManager;
import com.weltara.app.network.SuccessListener;
import com.weltara.app.util.AlertDialogUtil;
import com.weltara.app.util.TSUtil;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.beta.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {
    private WebView webView;
    private CustomWebViewClient webViewClient;
    /** Set when the appInfo load fails: its error page must not start MainActivity. */
    private boolean appInfoFailed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        // The WebView is created in code and not added to any layout here; it serves only to load
        // appInfo and deliver its page events.
        webView = new WebView(this);

        webViewClient = TSUtil.initWebView(this, webView);
        webViewClient.setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String locale = TSConstant.getCookie("userLocale");
                TSLocaleString.setLocale(locale);

                TSLogger.e("#### appInfo cookie userLocale : " + locale);
                TSLogger.e("#### customWebViewClient url : " + url);

                // The first page that finishes without an error starts MainActivity, once.
                if (!appInfoFailed && !isFinishing()) {
                    startMain();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The flag is never reset in this class, so once a load has failed, this activity
                // will not start MainActivity.
                appInfoFailed = true;
                AlertDialogUtil.showAlertDialog(
                        IntroActivity.this,
                        TSLocaleString.getNetworkError()
                );
            }
        });

    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Each path through checkExternalPermission reaches scheduleInit, either directly or
        // through onRequestPermissionsResult with the matching request code.
        checkExternalPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean checkExternalPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The array is sized for the four permissions that can be requested; index counts the
            // filled slots, and only that prefix is requested.
            String[] permissions = new String[4];
            int index = 0;

            int write = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Write and read storage are requested together whenever either one is missing.
            if (write != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions[index] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                index++;

                permissions[index] = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                index++;
            }

            int camera = checkSelfPermission(android.Manifest.permission.CAMERA);
            if (camera != PackageManager.PERMISSION_GRANTED) {
                permissions[index] = android.Manifest.permission.CAMERA;
                index++;
            }

            int audio = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
            if (audio != PackageManager.PERMISSION_GRANTED) {
                permissions[index] = android.Manifest.permission.RECORD_AUDIO;
                index++;
            }

            // For example, with only the camera missing, index is 1 and the request holds just
            // CAMERA; with nothing missing, init is scheduled straight away.
            if (index > 0) {
                String[] adjustPermission = new String[index];
                for (int i = 0; i < index; i++) {
                    adjustPermission[i] = permissions[i];
                }
                // One request code covers the whole batch; onRequestPermissionsResult continues
                // only for this code.
                requestPermissions(adjustPermission, TSConstant.REQUEST_CODE_PERMISSION_CAMERA);
            } else {
                scheduleInit();
            }
        } else {
            scheduleInit();
        }
        // The method returns true in every case, whether or not a request was made.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TSLogger.e("####### onRequestPermissionsResult : " + requestCode);
        if (requestCode == TSConstant.REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults.length > 0) {
                // WRITE_EXTERNAL_STORAGE
                int write = grantResults[0];
            }

            // Init proceeds whatever the user chose, so a denied permission does not stop startup.
            TSConstant.setIntroRead(true);
            scheduleInit();
        }
    }

    private void scheduleInit() {
        // A Handler created here on the main thread runs requestInit on that thread after 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestInit();
            }
        }, 500);
    }

    private void requestInit() {
        // These are the same device fields that loadAppInfo sends as a query string, except for
        // appType.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("os", "android");
        params.put("version", TSUtil.getAppVersion(this));
        params.put("deviceToken", "");
        params.put("locale", TSUtil.getLocale());
        params.put("timezone", TSUtil.getTimeZone());
        params.put("uuid", TSUtil.getAndroidId(this));

        // hideProgress runs only after data and app have been read, so if either object is
        // missing, a JSONException is thrown before the progress is hidden.
        showProgress();
        NetworkManager.getInstance().requestUrl(this, "/app/v1/init", params, new SuccessListener() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                JSONObject data = response.getJSONObject("data");

                JSONObject app = data.getJSONObject("app");

                hideProgress();

                // A bad page list is printed and skipped, leaving TSConstant.pages as it was; the
                // messages object below has no such guard, so its absence throws.
                try {
                    JSONArray pages = data.getJSONArray("page");
                    TSConstant.pages = TSUtil.fromJson(pages);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject messagesJson = data.getJSONObject("messages");
                String validation = "";
                // Only the message set for the current locale is validated: simplified Chinese
                // variants map to zh-Hans, traditional ones to zh-Hant, and any unlisted locale to
                // en. For example, "zh-rHK" validates messages.zh-Hant, while the whole messages
                // object is what gets stored.
                switch (TSLocaleString.getLocaleStr()) {
                    case "ko":
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("ko")));
                        break;
                    case "en":
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("en")));
                        break;
                    case "ja":
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("ja")));
                        break;
                    case "zh":
                    case "zh-rCN":
                    case "zh-rSG":
                    case "zh-Hans":
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("zh-Hans")));
                        break;
                    case "zh-rTW":
                    case "zh-rHK":
                    case "zh-Hant":
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("zh-Hant")));
                        break;
                    default:
                        validation = TSLocaleString.getValidation(TSUtil.fromJson(messagesJson.getJSONObject("en")));
                        break;
                }

                // Validated messages are applied and each key is saved through setLanguage;
                // otherwise the saved copy from getLanguageAll is applied, and with none saved the
                // current messages are left as they are.
                if ("OK".equals(validation)) {
                    TSLogger.e("######### 데이터 OK");
                    TSLocaleString.setMessages(messagesJson);

                    Map<String, Object> messages = TSLocaleString.getMessages();
                    for (String key : messages.keySet()) {
                        TSUtil.setLanguage(key, messages.get(key));
                    }
                } else {
                    Map messages = TSUtil.getLanguageAll();
                    if (messages != null) {
                        TSLogger.e("######### 데이터 있음");
                        TSLocaleString.setMessages(messages);
                    } else {
                        TSLogger.e("######### 데이터 없음");
                    }
                }

                // All three keys must be present: getString throws when one is missing, even where
                // the status does not use the message or storeUrl.
                String updateStatus = app.getString("updateStatus");
                final String message = app.getString("message");
                final String storeUrl = app.getString("storeUrl");

                // An empty, SKIP or unrecognized status goes straight to appInfo; SELECT reaches
                // it only through its second button.
                if (TextUtils.isEmpty(updateStatus)) {
                    loadAppInfo();
                } else if ("FORCE".equals(updateStatus)) {
                    // FORCE offers a single button, which opens the store and then exits.
                    AlertDialogUtil.showAlertDialog(
                            IntroActivity.this,
                            message,
                            TSLocaleString.getCheck(),
                            (dialog, which) -> forceStore(storeUrl, dialog, which)
                    );
                } else if ("SELECT".equals(updateStatus)) {
                    AlertDialogUtil.showAlertDialog(
                            IntroActivity.this,
                            message,
                            TSLocaleString.getCheck(),
                            (dialog, which) -> selectStore(storeUrl, dialog, which),
                            TSLocaleString.getNope(),
                            (dialog, which) -> skipUpdate(dialog, which)
                    );
                } else if ("SKIP".equals(updateStatus)) {
                    loadAppInfo();
                } else if ("CRASH".equals(updateStatus)) {
                    // CRASH shows the message with a single button that ends the process.
                    AlertDialogUtil.showAlertDialog(
                            IntroActivity.this,
                            message,
                            TSLocaleString.getCheck(),
                            (dialog, which) -> exitApp(dialog, which)
                    );
                } else {
                    loadAppInfo();
                }
            }

            private void forceStore(String store, DialogInterface dialog, int which) {
                // The store activity is started before System.exit ends the process, so FORCE and
                // SELECT behave alike once the store button is pressed.
                openStore(store);
                System.exit(0);
            }

            private void selectStore(String store, DialogInterface dialog, int which) {
                openStore(store);
                System.exit(0);
            }

            private void skipUpdate(DialogInterface dialog, int which) {
                loadAppInfo();
            }

            private void exitApp(DialogInterface dialog, int which) {
                System.exit(0);
            }
        }, new FailureListener() {
            @Override
            public void onFailure(JSONObject response, boolean handled) {
                hideProgress();
                // The failure dialog's button does nothing, so init is not repeated and appInfo is
                // not loaded from this path.
                AlertDialogUtil.showAlertDialog(
                        IntroActivity.this,
                        TSLocaleString.getNetworkError(),
                        TSLocaleString.getCheck(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );
            }
        }, true);
    }

    private void openStore(String store) {
        try {
            // The market: scheme targets an installed store app; when no activity handles it, the
            // store's web page is opened with the same id.
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + store)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + store)));
        }
    }

    private void loadAppInfo() {
        StringBuilder sb = new StringBuilder();

        // The query is built by hand; the result looks like
        // "?os=android&version=…&deviceToken=&locale=…&timezone=…&uuid=…&appType=CN".
        sb.append("?os=").append("android")
                .append("&version=").append(TSUtil.getAppVersion(this))
                .append("&deviceToken=").append("")
                .append("&locale=").append(TSUtil.getLocale())
                .append("&timezone=").append(TSUtil.getTimeZone())
                .append("&uuid=").append(TSUtil.getAndroidId(this))
                .append("&appType=CN")
        ;

        Map<String, String> header = new HashMap<>();
        // The WAAL value is sent as a Cookie header only when it is non-empty.
        if (!TSUtil.getWAAL().equals("")) {
            header.put("Cookie", "WAAL=" + TSUtil.getWAAL());
        }
        webView.loadUrl(TSUtil.getFullUrl("/app/v1/appInfo" + sb.toString()), header);
    }

    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // The launch intent's data uri, for example from a link that opened the app, is forwarded
        // so that MainActivity receives it.
        if (getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }

        startActivity(intent);
        // finish removes the intro from the back stack and makes isFinishing true for any later
        // page events.
        finish();
    }
}
