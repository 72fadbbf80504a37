/*
 * Hosts web pages for the app: once the layout exists it builds a shared header and a translucent
 * progress overlay, then answers the bridge calls from web pages through ICustomWebView. Pages can
 * stack full-screen layers with callOpenLayer. These are tracked in layerWebViewList and
 * webViewMap, and the newest layer is the one closed first and the one that receives upload
 * callbacks. Camera and gallery calls check permissions and open pickers through TSUtil.
 * onActivityResult then turns each returned file into a map with "file" and "type" entries and
 * passes the list to uploadFiles, which either posts it to the server or encodes it to Base64 for
 * the page. onPostCreate must have run before any header, overlay or layer method is used.
 */
package com.weltara.app.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.network.NetworkManager;
import com.weltara.app.network.SuccessListener;
import com.weltara.app.util.TSUtil;
import com.weltara.app.view.LayerWebView;
import com.weltara.app.view.PopupCartView;
import com.weltara.app.webview.ICustomWebView;
import com.weltara.beta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses connect these bridge calls to their own pages by overriding the hooks callCallback,
 * refresh, goCart and callCallbackWithJson. Here they are empty, except goCart, which only logs.
 */
public class BaseActivity extends AppCompatActivity implements ICustomWebView {

    /**
     * The header views are looked up by id in onPostCreate from the subclass layout. Until then
     * they are null, and every header setter below would throw on them.
     */
    protected ImageButton menuButton;
    protected ImageButton customButton;
    protected ImageButton searchButton;
    protected ImageView logoImage;
    protected TextView titleText;
    protected View titleLine;
    /**
     * The first child of android.R.id.content, which is the root of the layout the subclass set.
     * The overlay, the layers and the cart pop-up are all added to it.
     */
    protected ViewGroup rootViewGroup;
    /**
     * A full-screen translucent layer that holds progressBar. showProgress shows it and
     * hideProgress hides it.
     */
    private RelativeLayout overlayLayout;
    private ProgressBar progressBar;

    /**
     * Maps each layer's inner WebView to its LayerWebView, so callSetTitle can tell which layer a
     * page belongs to. callOpenLayer and callCloseLayer keep it in step with layerWebViewList.
     */
    public HashMap<WebView, LayerWebView> webViewMap = new HashMap<>();
    /**
     * The open layers in the order they were opened. The last entry is the topmost: callCloseLayer
     * removes it first, and uploadFiles sends results to it.
     */
    public List<LayerWebView> layerWebViewList = new ArrayList<>();

    /**
     * Holds the upload URL. When it is not null, uploadFiles reads its "command" parameter as the
     * endpoint and posts the other parameters with the files. When it is null, the files go back
     * to the page as Base64.
     */
    public String uploadUrl;
    /**
     * The name of the JavaScript function that receives an upload result as its single argument.
     */
    public String uploadCallback;

    /**
     * The cart pop-up now on screen, or null when none is shown. The pop-up's own listener sets it
     * back to null.
     */
    public PopupCartView popupCartView;

    /**
     * The base path, without extension, of the last camera capture. onActivityResult adds ".jpg"
     * or ".mp4" to find the file.
     */
    protected String fileName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Runs after the subclass's onCreate has set its content view, so the lookups below find
        // that layout's views.
        super.onPostCreate(savedInstanceState);

        //최초 실행한 뷰, rootview부터 컨트롤
        rootViewGroup = (ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);

        // fullParams makes the overlay cover the root, and wrapParams centres the spinner inside
        // it.
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        menuButton = (ImageButton)findViewById(R.id.button_menu);
        logoImage = (ImageView)findViewById(R.id.image_logo);
        titleText = (TextView)findViewById(R.id.text_title);
        searchButton = (ImageButton)findViewById(R.id.button_search);
        customButton = (ImageButton)findViewById(R.id.button_custom);
        titleLine = findViewById(R.id.line_title);


        // The overlay is translucent black so the page shows dimly behind the spinner.
        // bringToFront puts it above the children already present, and it starts hidden with GONE.
        overlayLayout = new RelativeLayout(this, null);
        overlayLayout.setBackgroundColor(Color.parseColor("#80000000"));
        rootViewGroup.addView(overlayLayout, fullParams);
        overlayLayout.bringToFront();
        overlayLayout.setVisibility(View.GONE);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        wrapParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayLayout.addView(progressBar, wrapParams);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A callback stored by callCloseCurrentWebView on a screen that finished. The screen that
        // starts next runs it once, then clears the shared field so a later start does not run it
        // again.
        String callCloseCurrentWebViewCallback = TSConstant.callCloseCurrentWebViewCallback;
        if (callCloseCurrentWebViewCallback != null && !callCloseCurrentWebViewCallback.equals("")) {
            callCallback(callCloseCurrentWebViewCallback);
            TSConstant.callCloseCurrentWebViewCallback = null;
        }
    }

    /**
     * Hook that subclasses use to run a JavaScript callback by name. It does nothing here.
     */
    protected void callCallback(String callback) {}

    /**
     * Calls bringToFront again so the overlay stays above layers or pop-ups added after
     * onPostCreate. FLAG_NOT_TOUCHABLE makes the window ignore taps until hideProgress clears the
     * flag.
     */
    public void showProgress() {
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.bringToFront();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Neither method keeps a count, so one hide undoes any number of earlier shows.
     */
    public void hideProgress() {
        overlayLayout.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Left-aligns the title with 20dp margins on each side. The cast requires the title's parent
     * to be a LinearLayout.
     */
    protected void setTitleText(String text) {
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)titleText.getLayoutParams();
        titleParams.leftMargin = (int)TSUtil.convertDpToPixel(this, 20);
        titleParams.rightMargin = (int)TSUtil.convertDpToPixel(this, 20);

        titleText.setGravity(Gravity.LEFT);
        titleText.setText(text);
    }

    /**
     * Centres the title and removes both margins; callSetTitle uses this for MainActivity.
     */
    protected void setCenterTitleText(String text) {
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)titleText.getLayoutParams();
        titleParams.leftMargin = 0;
        titleParams.rightMargin = 0;

        titleText.setGravity(Gravity.CENTER);
        titleText.setText(text);
    }

    /**
     * The show methods use GONE rather than INVISIBLE, so a hidden header item frees its space.
     */
    protected void showLogoImage(boolean isShow) {
        logoImage.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    protected void setMenuListener(View.OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    protected void setSearchListener(View.OnClickListener listener) {
        searchButton.setOnClickListener(listener);
    }

    protected void setCustomListener(View.OnClickListener listener) {
        customButton.setOnClickListener(listener);
    }

    protected void setLogoImageListener(View.OnClickListener listener) {
        logoImage.setOnClickListener(listener);
    }

    protected void showSearchButton(boolean isShow) {
        searchButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    protected void showCustomButton(boolean isShow) {
        customButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The image setters change the button background, not its image source, and take a drawable
     * resource id.
     */
    protected void setImageMenuButton(int imageCode) {
        menuButton.setBackgroundResource(imageCode);
    }

    protected void setImageSearchButton(int imageCode) {
        searchButton.setBackgroundResource(imageCode);
    }

    protected void setImageCustomButton(int imageCode) {
        customButton.setBackgroundResource(imageCode);
    }

    protected void showTitleLine(boolean isShow) {
        titleLine.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Hook that onActivityResult runs when the chat screen returns RESULT_OK. It is empty here.
     */
    protected void refresh() {

    }

    /**
     * Hook for the cart pop-up button. This version only logs and does not use url.
     */
    protected void goCart(String url) {
        TSLogger.e("goCart !!!!");
    }

    @Override
    public void getPageTitle(String title) {

    }

    @Override
    public void callLikeState(boolean isLike) {

    }

    @Override
    public void callSetTitle(String title, WebView webView) {
        // A title from a layer's WebView goes to that layer's own header. A title from any other
        // WebView sets this activity's header: centred for MainActivity, left-aligned for the
        // rest.
        LayerWebView layerWebView = webViewMap.get(webView);
        if (layerWebView != null) {
            layerWebView.setTitleText(title);
        } else {
            // MainActivity 관련 처리
            if (this instanceof MainActivity) {
                setCenterTitleText(title);
            } else {
                setTitleText(title);
            }
        }
    }

    @Override
    public void callSetSearchCnt(int cnt) {

    }

    @Override
    public void callOpenCamera(String type, String uploadUrl, String uploadCallback, boolean isEdit) {
        // When checkCameraPermission returns false, nothing opens, so the page has to call again
        // after access is granted. The type match ignores case: IMAGE gives 2, VIDEO gives 3,
        // anything else gives 1. For example, "video" gives 3.
        if (checkCameraPermission()) {
            int mediaCaptureType = 1;
            if ("IMAGE".equalsIgnoreCase(type)) {
                mediaCaptureType = 2;
            } else if ("VIDEO".equalsIgnoreCase(type)) {
                mediaCaptureType = 3;
            }
            // The generated name is kept in the field so onActivityResult can find the capture
            // when the camera returns.
            fileName = TSUtil.getOutputMediaFileName();

            TSUtil.showCamera(this, fileName, mediaCaptureType, uploadUrl, uploadCallback, isEdit);
        }
    }

    @Override
    public void callOpenCameraRoll(String type, int mediaCount, String uploadUrl, String uploadCallback, boolean isEdit) {

        if (checkExternalPermission()) {
            // Uses the same case-insensitive type mapping as callOpenCamera. mediaCount,
            // uploadUrl, uploadCallback and isEdit are passed to the gallery unchanged.
            int mediaType = 1;
            if ("IMAGE".equalsIgnoreCase(type)) {
                mediaType = 2;
            } else if ("VIDEO".equalsIgnoreCase(type)) {
                mediaType = 3;
            }

            TSUtil.showImageGallery(this, mediaType, mediaCount, uploadUrl, uploadCallback, isEdit);
        }


    }

    @Override
    public void callOpenWebView(String url) {

        TSUtil.openCommonWeb(this, url);
    }

    @Override
    public void callImageFileDownload(String url) {
        // Downloads into the public Downloads folder through the system DownloadManager, which
        // shows a notification when the file completes. A background thread then watches the job
        // and shows a toast with the outcome.
        String fileUrl = TSUtil.getFullUrl(url);

        Uri downloadUri = Uri.parse(fileUrl);

        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


        // Takes everything after the first "originFileName=" as the name. If the marker is
        // missing, indexOf gives -1, so the substring starts at 14 (-1 + 15). Decoding and then
        // calling File.getName keeps only the last path segment: "a%2Fb.png" decodes to "a/b.png"
        // and becomes "b.png".
        String fileName = url.substring(url.indexOf("originFileName=") + "originFileName=".length());
        fileName = new File(Uri.decode(fileName)).getName();

        TSLogger.e("######## fileName : " + fileName);

        // A name is used only if it contains a dot and is not "." or "..". It is re-encoded with
        // Uri.encode. Otherwise the file is named after the current time in milliseconds with
        // ".jpg" added.
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".")
                && !fileName.equals(".") && !fileName.equals("..")) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.encode(fileName));
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, System.currentTimeMillis() + ".jpg");
        }

        long downloadId = downloadManager.enqueue(request);

        // 다운로드가 성공 또는 실패할 때까지 상태 확인
        final DownloadManager.Query query = new DownloadManager.Query();
        // Filters by this download's id. The status filter lists all five states, so the job
        // matches whatever state it is in.
        query.setFilterById(downloadId);
        query.setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_PAUSED
                |DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_SUCCESSFUL);
        // Polls on its own thread, so the screen stays responsive, until SUCCESSFUL or FAILED, or
        // until the download is gone. Pending, paused and running states keep it polling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Each pass opens a fresh cursor and closes it before acting on the status.
                    // Pending, paused and running states fall through the switch and query again.
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means no job matches the id any more, and the thread ends
                    // without a toast.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        c.close();

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // Toasts must be created on the UI thread, so both outcomes post
                                // through runOnUiThread.
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), TSLocaleString.getDownloadSuccess(), Toast.LENGTH_LONG).show());
                                return;
                            case DownloadManager.STATUS_FAILED:
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), TSLocaleString.getDownloadImageDelay(), Toast.LENGTH_LONG).show());
                                return;
                        }
                    } else {
                        c.close();
                        return;
                    }
                }
            }
        }).start();
    }

    @Override
    public void callCloseWebView(String callback) {

    }

    @Override
    public void stopIndicator() {
        // The page's indicator calls map directly onto the progress overlay, including its touch
        // blocking.
        hideProgress();
    }

    @Override
    public void startIndicator() {
        showProgress();
    }

    @Override
    public void callOpenChatOtherView(String title, String url) {

    }

    @Override
    public void callOpenPaymentView(String url) {
        // Opens payment pages through TSUtil.openPayCommonWeb instead of the common web screen
        // that callOpenWebView uses.
        TSUtil.openPayCommonWeb(this, url);
    }

    @Override
    public boolean callOpenChatView(String url, WebView webView) {
        Intent intent = new Intent(this, ChatActivity.class);
        // The URL travels under the extra key "url", and the webView argument is not used.
        intent.putExtra("url", url);
        // For REQUEST_CODE_CHAT, onActivityResult calls refresh() when the chat screen returns
        // RESULT_OK. This method always returns false.
        startActivityForResult(intent, TSConstant.REQUEST_CODE_CHAT);
        return false;
    }

    @Override
    public void callOpenDetailView(String url) {
        TSUtil.openDetail(this, url);
    }

    @Override
    public void callChatViewClose(boolean isRefresh) {

    }

    @Override
    public void goLoginPage() {
        TSUtil.goLoginPage(this);
    }

    @Override
    public void callCloseCurrentWebView(String callback) {
        // The callback goes into the shared static field on TSConstant, and this screen finishes.
        // The screen that starts next runs the callback in onStart. A second call before that
        // start replaces the first callback.
        TSConstant.callCloseCurrentWebViewCallback = callback;
        finish();
    }

    @Override
    public void callOpenChatDetailView(String title, String url, int fileSeq) {

    }

    @Override
    public void callOpenLayer(String url, WebView parentWebView) {

        // Each call pushes a new full-screen layer on top of the root view, so layers can nest.
        // The parent WebView is recorded so callCloseLayer can send a callback back to the page
        // underneath.
        LayerWebView layerWebView = new LayerWebView(this);

        // 레이어 관련 코드 (현재 webView의 부모 webview, 레이어에서 닫기 버튼 클릭시 처리)
        layerWebView.setParentWebView(parentWebView);
        layerWebView.setOnLayerWebViewListener(new LayerWebView.OnLayerWebViewListener() {
            @Override
            public void onClose() {
                // The layer's close button closes the topmost layer with no callback. That is this
                // layer only while it is on top.
                callCloseLayer(null);
            }
        });

        layerWebView.loadUrl(url);

        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Added after the existing children, so the layer draws above the page. It fills the root
        // in both dimensions.
        rootViewGroup.addView(layerWebView, fullParams.width, fullParams.height);

        layerWebViewList.add(layerWebView);
        // Registered under its inner WebView so title calls from that page reach this layer's
        // header.
        webViewMap.put(layerWebView.getWebView(), layerWebView);
    }

    @Override
    public boolean callCloseLayer(String callbackFunction) {

        // Only the most recently opened layer is closed. A callbackFunction runs in that layer's
        // parent WebView before the layer is removed. With no layer open, the method changes
        // nothing and returns false.
        if (layerWebViewList.size() > 0) {
            LayerWebView layerWebView = layerWebViewList.get(layerWebViewList.size() - 1);

            if (callbackFunction != null) {
                WebView parentWebView = layerWebView.getParentWebView();
                if (parentWebView != null) {
                    // The function text is used as given with "javascript:" in front, and its
                    // result is ignored.
                    parentWebView.evaluateJavascript("javascript:" + callbackFunction, null);
                }

            }
            rootViewGroup.removeView(layerWebView);

            // The layer is removed from both collections by identity, which keeps the list and the
            // map in step.
            layerWebViewList.remove(layerWebView);
            webViewMap.remove(layerWebView.getWebView());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void callShowPopupCart(String title, String btnMsg, String url) {
        // Only one pop-up exists at a time. A repeat call while it is showing keeps the first title
        // and btnMsg and only calls hidePopupCart(3) again.
        if (popupCartView == null) {
            // The pop-up fills the width minus 25dp on each side and sits 58dp down from the top
            // of the root view.
            RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapParams.leftMargin = (int)TSUtil.convertDpToPixel(this, 25);
            wrapParams.rightMargin = (int)TSUtil.convertDpToPixel(this, 25);
            wrapParams.topMargin = (int)TSUtil.convertDpToPixel(this, 58);

            popupCartView = new PopupCartView(this);

            // A null title or btnMsg leaves PopupCartView's own text in place.
            if (title != null) {
                popupCartView.setCartMessage(title);
            }
            if (btnMsg != null) {
                popupCartView.setCartButtonText(btnMsg);
            }
            // Both actions remove the view and set the field to null, so the next call builds a
            // fresh pop-up with the new texts.
            popupCartView.setOnPopupCartViewListener(new PopupCartView.OnPopupCartViewListener() {
                @Override
                public void onPopupCart() {
                    goCart(url);
                    rootViewGroup.removeView(popupCartView);
                    popupCartView = null;
                }

                @Override
                public void onPopupClose() {
                    rootViewGroup.removeView(popupCartView);
                    popupCartView = null;
                }
            });

            rootViewGroup.addView(popupCartView, wrapParams);
        }
        popupCartView.hidePopupCart(3);
    }

    @Override
    public void callChangeLanguege(String language) {
        // A null language does nothing. With CLEAR_TOP, any activities above MainActivity in the
        // task are finished.
        if (language != null) {
            TSLogger.e("#### callChangeLanguege setting : " + language);
            // The language is sent under the key "languege", so MainActivity has to read that
            // exact spelling.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("languege", language);
            startActivity(intent);
        }
    }

    /**
     * Asks in one REQUEST_CODE_PERMISSION_CAMERA request for whatever is missing among storage,
     * camera and audio. If either storage permission is missing, both are requested. At most four
     * names, which matches the array size. Always returns true.
     */
    protected boolean checkExternalPermission() {
        // Below API 23, permissions are granted at install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readExternalStorage, writeExternalStorage, cameraPermission, audioPermission;
            // 아래 permission 변수는 permission 이름이 들어 갈 임시 변수라 생각하면 됩니다.
            String[] permission = new String[4];
            int i = 0, j;
            writeExternalStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            readExternalStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            // The two storage permissions are requested together. For example, if only write is
            // granted, both are still added, and i moves to 2.
            if (writeExternalStorage == PackageManager.PERMISSION_GRANTED &&
                    readExternalStorage == PackageManager.PERMISSION_GRANTED) {
                //Check already permission allowed
            } else {
                permission[i++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                permission[i++] = Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                permission[i++] = Manifest.permission.CAMERA;
            }

            audioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (audioPermission != PackageManager.PERMISSION_GRANTED) {
                permission[i++] = Manifest.permission.RECORD_AUDIO;
            }


            if (i > 0) {
                // Copies the first i names so the request has no null slots. For example, if only
                // camera and audio are missing, i is 2 and a two-name array is sent.
                String[] missingPermissions = new String[i];
                for(j=0; j<i; j++) {
                    missingPermissions[j] = permission[j];
                }
                requestPermissions(missingPermissions, TSConstant.REQUEST_CODE_PERMISSION_CAMERA);
            }
        }
        return true;
    }

    /**
     * Returns true only on API below 23, or when camera and audio are both granted. Otherwise it
     * requests the missing ones under REQUEST_CODE_PERMISSION_CAMERA and returns false.
     */
    protected boolean checkCameraPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int audioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            // 아래 permission 변수는 permission 이름이 들어 갈 임시 변수라 생각하면 됩니다.
            String permission = "";
            // permission is set to CAMERA only when the camera is missing. The audio branch uses
            // it to ask for both permissions in one dialog.
            if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                    audioPermission == PackageManager.PERMISSION_GRANTED) {
                //Check already permission allowed
            } else {
                if (cameraPermission == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // Shows a toast before asking when the system reports that the user has
                    // already refused once. The audio branch does the same.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(this, "For Live/Image upload", Toast.LENGTH_SHORT).show();
                    }
                    permission = Manifest.permission.CAMERA;
                }
                if (audioPermission == PackageManager.PERMISSION_GRANTED) {

                } else {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(this, "For Live/Image upload", Toast.LENGTH_SHORT).show();
                    }
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO
                        }, TSConstant.REQUEST_CODE_PERMISSION_CAMERA);
                    } else {
                        requestPermissions(new String[]{
                                Manifest.permission.RECORD_AUDIO
                        }, TSConstant.REQUEST_CODE_PERMISSION_CAMERA);
                    }

                    return false;
                }
                // Reached only when the camera is missing and audio is already granted.
                requestPermissions(new String[]{
                        Manifest.permission.CAMERA
                }, TSConstant.REQUEST_CODE_PERMISSION_CAMERA);

                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TSLogger.e("####### onRequestPermissionsResult");
        switch (requestCode) {
            case TSConstant.REQUEST_CODE_PERMISSION_STORAGE :
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int number = grantResults[1];
                }
            }
            break;
            case TSConstant.REQUEST_CODE_PERMISSION_CAMERA :
            {
                if (grantResults.length > 0) {
                    int number = grantResults[0];
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_GALLERY_FROM_WEB is the WebView file chooser. Lollipop and later deliver a
        // Uri array through mFilePathCallback; older versions deliver one Uri through
        // mUploadMessage. Each callback is nulled after delivery because it accepts one value.
        if (requestCode == TSConstant.REQUEST_CODE_GALLERY_FROM_WEB && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With no pending chooser callback, the result did not come from the WebView
                // chooser, so the superclass gets it.
                if (TSUtil.mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // A single picked file is wrapped in a one-element array, the form that the newer
                // callback type accepts.
                Uri[] uniqueUri = {TSUtil.getResultUri(this, data)};

                TSUtil.mFilePathCallback.onReceiveValue(uniqueUri);
                TSUtil.mFilePathCallback = null;
            } else {
                if (TSUtil.mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                Uri uri = TSUtil.getResultUri(this, data);
                TSLogger.d("openFileChooser : " + uri);
                TSUtil.mUploadMessage.onReceiveValue(uri);
                TSUtil.mUploadMessage = null;
            }
        } else if (requestCode == TSConstant.REQUEST_CODE_CHAT && resultCode == RESULT_OK) {
            refresh();
        } else if (requestCode == TSConstant.REQUEST_CODE_GALLERY ||
                requestCode == TSConstant.REQUEST_CODE_EDIT_GALLERY) {
            // REQUEST_CODE_GALLERY uploads the picked files. REQUEST_CODE_EDIT_GALLERY sends only
            // the first pick to ImageEditActivity, and the rest are not used.
            if (resultCode == RESULT_OK && data != null) {
                // A path ending in "mp4" is sent as a video unchanged. Any other path goes through
                // TSUtil.editImage and is sent as an image. For example, [a.jpg, b.mp4] gives an
                // image entry for the processed a.jpg and a video entry for b.mp4.
                List<String> pathList = data.getStringArrayListExtra("result");
                List<Map<String, String>> fileList = new ArrayList<>();
                for (String path : pathList) {
                    TSLogger.d("path = " + path);
                    Map<String, String> fileUrl = new HashMap<>();
                    if (path.endsWith("mp4")) {
                        fileUrl.put("file", path);
                        fileUrl.put("type", "video");
                    }
                    else {
                        fileUrl.put("file", TSUtil.editImage(path));
                        fileUrl.put("type", "image");
                    }
                    fileList.add(fileUrl);
                }
                if (requestCode == TSConstant.REQUEST_CODE_GALLERY) {
                    uploadFiles(fileList);
                }
                else {
                    Intent intent = new Intent(this, ImageEditActivity.class);
                    intent.putExtra("file", fileList.get(0).get("file"));
                    startActivityForResult(intent, TSConstant.REQUEST_CODE_EDIT_IMAGE);
                }
            }
        } else if (requestCode == TSConstant.REQUEST_CODE_CAMERA ||
                requestCode == TSConstant.REQUEST_CODE_EDIT_CAMERA) {
            // REQUEST_CODE_CAMERA uploads a capture, and REQUEST_CODE_EDIT_CAMERA sends a captured
            // image to editing. The image is checked before the video, and a video is uploaded
            // directly even for REQUEST_CODE_EDIT_CAMERA.
            if (resultCode == RESULT_OK) {
                // fileName holds only what callOpenCamera stored in this instance. A newly created
                // activity starts with it null and only logs.
                if (fileName != null) {
                    File file = new File(fileName + ".jpg");
                    if (file.exists()) {
                        List<Map<String, String>> fileList = new ArrayList<>();
                        Map<String, String> fileUrl = new HashMap<>();
                        fileUrl.put("file", TSUtil.editImage(fileName + ".jpg"));
                        fileUrl.put("type", "image");
                        fileList.add(fileUrl);

                        if (requestCode == TSConstant.REQUEST_CODE_CAMERA) {
                            uploadFiles(fileList);
                        }
                        else {
                            Intent intent = new Intent(this, ImageEditActivity.class);
                            intent.putExtra("file", fileList.get(0).get("file"));
                            startActivityForResult(intent, TSConstant.REQUEST_CODE_EDIT_IMAGE);
                        }

                    }
                    else if (new File(fileName + ".mp4").exists()){
                        List<Map<String, String>> fileList = new ArrayList<>();
                        Map<String, String> fileUrl = new HashMap<>();
                        fileUrl.put("file", fileName + ".mp4");
                        fileUrl.put("type", "video");
                        fileList.add(fileUrl);

                        uploadFiles(fileList);
                    }
                    else {
                        TSLogger.d("file not found");
                    }
                }
                else {
                    TSLogger.d("file uri is null");
                }
            }
        } else if (requestCode == TSConstant.REQUEST_CODE_VIDEO_EDITOR) {
            TSLogger.d("Make sure the request was successful");
            if (resultCode == RESULT_OK) {
                // Expects a serialized ArrayList of paths under "WeltaraVideoList". Every entry
                // is sent as video.
                ArrayList<String> pathlist = (ArrayList<String>) data.getExtras().getSerializable("WeltaraVideoList");
                // Each path in the list becomes a video entry, and they are all uploaded in one
                // call.
                TSLogger.d("pathlist = " + pathlist);
                List<Map<String, String>> fileList = new ArrayList<>();
                for (String path : pathlist) {
                    Map<String, String> fileUrl = new HashMap<>();
                    fileUrl.put("file", path);
                    fileUrl.put("type", "video");
                    fileList.add(fileUrl);
                }
                uploadFiles(fileList);
            }
        } else if (requestCode == TSConstant.REQUEST_CODE_EDIT_IMAGE) {
            // Result of the ImageEditActivity started with REQUEST_CODE_EDIT_IMAGE. The edited file
            // is uploaded as an image.
            if (resultCode == RESULT_OK) {
                // The "file" extra is the edited path that ImageEditActivity sends back.
                String imageFile = data.getStringExtra("file");
                List<Map<String, String>> fileList = new ArrayList<>();
                Map<String, String> fileUrl = new HashMap<>();
                TSLogger.d("REQUEST_CODE_EDIT_IMAGE filename = "  + imageFile);
                fileUrl.put("file", imageFile);
                fileUrl.put("type", "image");
                fileList.add(fileUrl);
                uploadFiles(fileList);
            }
        }
        else {
             // Any other code, or a non-OK REQUEST_CODE_GALLERY_FROM_WEB or REQUEST_CODE_CHAT, ends
             // here. Pending chooser callbacks get null so the WebView can open a chooser again.
             if (TSUtil.mFilePathCallback != null) {
                    TSUtil.mFilePathCallback.onReceiveValue(null);
                }
                if (TSUtil.mUploadMessage != null) {
                    TSUtil.mUploadMessage.onReceiveValue(null);
                }
                TSUtil.mFilePathCallback = null;
                TSUtil.mUploadMessage = null;
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    private void uploadFiles(List<Map<String, String>> fileList) {
        // Returns with nothing done for a null or empty list. It also does nothing when uploadUrl
        // and uploadCallback are both null.
        if (fileList == null || fileList.size() == 0) {
            return;
        }
        if (uploadUrl != null) {
            // The "command" entry of the parsed parameters becomes the endpoint and is removed, so
            // only the other entries are posted with the files. uploadUrl is replaced by that
            // endpoint and no longer holds the original parameters.
            HashMap<String, String> paramMap = TSUtil.getUrlParamsToMap(uploadUrl);
            uploadUrl = paramMap.get("command");
            paramMap.remove("command");
            // The overlay blocks touches until the success listener hides it.
            showProgress();
            NetworkManager.getInstance().uploadFileToServer(this, uploadUrl, fileList, paramMap,
                    new SuccessListener() {
                        @Override
                        public void onSuccess(JSONObject response) throws JSONException {
                            hideProgress();
                            // The response's "data" value is passed to the page as raw JSON text.
                            // For example, data {"id":3} with callback cb runs cb({"id":3}).
                            Object data = response.get("data");
                            if (uploadCallback != null) {
                                // When a layer is open, its topmost WebView gets the callback.
                                // Otherwise the subclass's callCallbackWithJson handles it.
                                if (layerWebViewList.size() > 0) {
                                    LayerWebView layerWebView =
                                            layerWebViewList.get(layerWebViewList.size() - 1);

                                    layerWebView.getWebView().evaluateJavascript(uploadCallback +
                                            "("+ data.toString() + ")", null);

                                } else {
                                    callCallbackWithJson(data.toString());
                                }
                            }
                        }
                    });
        } else if (uploadCallback != null) {
            // Without an upload URL, TSUtil encodes the files as Base64 JSON, and that goes
            // straight to the page with no progress overlay. The same layer-first routing is used
            // as after a server upload.
            String jsonData = TSUtil.convertFileToBase64(fileList);

            if (layerWebViewList.size() > 0) {
                LayerWebView layerWebView = layerWebViewList.get(layerWebViewList.size() - 1);
                layerWebView.getWebView().evaluateJavascript(uploadCallback + "(" + jsonData + ")",
                        null);

            } else {
                callCallbackWithJson(jsonData);
            }
        }
    }

    /**
     * Hook for subclasses to give upload JSON to their page's callback when no layer is open. It
     * is empty here.
     */
    protected void callCallbackWithJson(String jsonData) {

    }
}
