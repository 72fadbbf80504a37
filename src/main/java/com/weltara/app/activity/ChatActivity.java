/*
 * Hosts a chat page in a main WebView and drives it from native controls: a message input, a
 * supplement panel of camera, gallery, order and cart actions, a search bar with option and result
 * rows, and three overlay WebViews for detail, other and content pages. Native actions reach the
 * page by evaluating weltara.app.chat.* scripts in mainWebView, and the page reaches back through
 * the overridden call* methods, which open, title or close overlays, replace or reload the main
 * page, or end the screen. Gallery and camera results arrive in onActivityResult, become file/type
 * maps and are uploaded, and each uploaded file is then posted to the chat through sendMessage.
 * Opening a chat file view stores fileSeq and fetches originFileName, which the download button
 * later uses to queue a DownloadManager request that a background thread polls until it ends.
 */
package com.weltara.app.activity;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.model.LoginInfo;
import com.weltara.app.network.FailureListener;
import com.weltara.app.network.NetworkManager;
import com.weltara.app.network.SuccessListener;
import com.weltara.app.util.AlertDialogUtil;
import com.weltara.app.util.TSUtil;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.beta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below: view references bound once in onCreate, the file chosen
 * for download, the search order flag and a resume guard. The page calls back into this class
 * through the overridden call* hooks, so every overlay and title change goes through the helper
 * show/hide methods near the end.
 */
public class ChatActivity extends BaseActivity {
    private WebView mainWebView;
    private LinearLayout titleLayout;
    private LinearLayout searchLayout;
    private LinearLayout optionLayout;
    private ImageButton optionButton;
    private LinearLayout bottomLayout;
    private TextView resultText;
    private EditText searchEdit;
    private LinearLayout inputLayout;
    private EditText inputEdit;
    private Button doneButton;
    private LinearLayout detailLayout;
    private TextView detailTitle;
    private WebView detailWebView;
    private LinearLayout addLayout;
    private ImageButton addButton;
    private LinearLayout otherLayout;
    private WebView otherWebView;
    private TextView otherTitle;
    private TextView contentTitle;
    private WebView contentWebView;
    private LinearLayout contentLayout;
    private LinearLayout searchMenuLayout;

    private ImageButton searchButton;
    private ImageButton customButton;

    /**
     * Client of detailWebView, kept because the detail overlay is opened from several places and
     * callOpenWebView and getPageTitle swap its listener in and out.
     */
    private CustomWebViewClient webViewClient;

    private RelativeLayout downloadLayout;
    /**
     * Server sequence of the file shown in the content overlay, written by callOpenChatDetailView
     * and read by the download button to build the download URL.
     */
    private int fileSeq;
    /**
     * Name the downloaded file is saved under in the public Downloads folder; filled only when the
     * file-info request succeeds, so before that it holds the value from the previous file, or
     * null on the first one.
     */
    private String originFileName;

    /**
     * Search order sent to the page as 1 (oldest first) or 0 (latest first); both radio buttons
     * write it.
     */
    private boolean searchOldestFirst;
    private TextView cameraText;

    /**
     * Guards onResume so the first resume, which directly follows onCreate's own page load, does
     * not reload the page a second time.
     */
    private boolean hasResumed;

    private LoginInfo loginInfo;
    /**
     * True only when login info exists and its type is exactly "BUYER"; a missing login counts as
     * not a buyer.
     */
    private boolean isBuyer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        titleLayout = (LinearLayout) findViewById(R.id.layout_title);
        searchLayout = (LinearLayout) findViewById(R.id.layout_search);
        optionLayout = (LinearLayout) findViewById(R.id.layout_option);
        optionButton = (ImageButton) findViewById(R.id.button_option);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        inputLayout = (LinearLayout) findViewById(R.id.layout_input);
        mainWebView = (WebView) findViewById(R.id.webview);

        resultText = (TextView) findViewById(R.id.text_result);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        inputEdit = (EditText) findViewById(R.id.edit_input);

        detailLayout = (LinearLayout) findViewById(R.id.layout_detail);
        detailTitle = (TextView) findViewById(R.id.text_detail_title);
        doneButton = (Button) findViewById(R.id.button_detail_done);
        detailWebView = (WebView) findViewById(R.id.webview_detail);

        addLayout = (LinearLayout) findViewById(R.id.layout_add);
        addButton = (ImageButton) findViewById(R.id.button_add);

        otherLayout = (LinearLayout) findViewById(R.id.layout_other);
        otherTitle = (TextView) findViewById(R.id.text_other_title);
        otherWebView = (WebView) findViewById(R.id.webview_other);

        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        contentTitle = (TextView) findViewById(R.id.text_content_title);
        contentWebView = (WebView) findViewById(R.id.webview_content);

        downloadLayout = (RelativeLayout) findViewById(R.id.layout_download);
        cameraText = (TextView) findViewById(R.id.tv_camera);

        //2계층 타이틀 검색, 기타 버튼 시작
        searchButton = (ImageButton) titleLayout.findViewById(R.id.button_search);
        customButton = (ImageButton) titleLayout.findViewById(R.id.button_custom);
        //2계층 타이틀 검색, 기타 버튼 끝

        //로그인 정보 가져오기
        loginInfo = TSConstant.getLoginInfo();
        // The constant sits first in equals so a null type compares as false instead of throwing.
        if(loginInfo == null || !"BUYER".equals(loginInfo.type)) {
            isBuyer = false;
        } else {
            isBuyer = true;
        }

        // Toggles the supplement panel. When opening it, the chat is scrolled first, then the
        // panel is shown, then the keyboard is hidden so the panel is not covered by it.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addLayout.getVisibility() == View.VISIBLE) {
                    hideSupplementMenu(); // 보충 메뉴 화면 숨김
                } else {
                    scrollToBottomIfNeeded(); // 채팅 스크롤 하단으로
                    showSupplementMenu(); // 보충 메뉴 화면 출력
                    TSUtil.hideKeyboard(ChatActivity.this, inputEdit); // 키보드 감추기
                }
            }
        });

        cameraText.setText(TSLocaleString.getCamera());
        // Opens the camera with no extra arguments and closes the panel; the captured file comes
        // back through onActivityResult under REQUEST_CODE_CAMERA.
        findViewById(R.id.layout_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOpenCamera(null, null, null, false);
                hideSupplementMenu();
            }
        });

        //카메라 롤 버튼
        findViewById(R.id.layout_camera_roll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtil.showImageGallery(ChatActivity.this);
                hideSupplementMenu();
            }
        });
        ((TextView) findViewById(R.id.tv_camera_roll)).setText(TSLocaleString.getCameraRoll());


        //주문서 작성 버튼
        findViewById(R.id.layout_add_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSupplementMenu();
                // The panel is closed first, then the order step is left to the page script.
                mainWebView.evaluateJavascript("weltara.app.chat.goOrder()", null);
            }
        });
        ((TextView) findViewById(R.id.tv_add_item)).setText(TSLocaleString.getOrderWrite());


        //참가요청 전체삭제 버튼
        findViewById(R.id.layout_cart_request_all).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tv_cart_reqeuest)).setText(TSLocaleString.getCart());
        //참가요청 버튼
        findViewById(R.id.layout_cart_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding to the cart is done entirely by the page script; the native side only
                // closes the panel.
                mainWebView.evaluateJavascript("weltara.app.chat.addGoodsCart()", null);
                hideSupplementMenu();
            }
        });

        ((TextView) findViewById(R.id.tv_estimate_request)).setText(TSLocaleString.getEstimate());
        //견적요청 버튼
        findViewById(R.id.layout_estimate_request).setOnClickListener(new View.OnClickListener() {
            // The estimate button and the invoice button below only close the panel; neither sends
            // anything to the page.
            @Override
            public void onClick(View v) {
                hideSupplementMenu();
            }
        });

        ((TextView) findViewById(R.id.tv_pi_request)).setText(TSLocaleString.getInvoice());
        //인보이스요청 버튼
        findViewById(R.id.layout_pi_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSupplementMenu();
            }
        });

        //채팅 완료 버튼
        findViewById(R.id.button_complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is put inside a single-quoted JavaScript literal, so backslashes are
                // doubled first, then quotes and newlines are escaped. For example the input it's,
                // with a line break after it, becomes it\'s\n and the call reads
                // sendMessage('it\'s\n', 'TEXT'). Doubling backslashes must come first, or the
                // backslashes added for quotes would be doubled too. The field is cleared after
                // the call is queued.
                String msg = inputEdit.getText().toString();
                //자바스크립트 문자열 리터럴용 이스케이프
                msg = msg.replace("\\", "\\\\").replace("'", "\\'");
                msg = msg.replace("\n", "\\n");
                mainWebView.evaluateJavascript("weltara.app.chat.sendMessage('"+msg+"', 'TEXT')", null);
                inputEdit.setText("");
            }
        });


        //입력창에서 포커스시 하단 스크롤 처리
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus scrolls the chat down and closes the panel so the keyboard and the panel are
            // never open together.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    scrollToBottomIfNeeded(); // 채팅 스크롤 하단으로
                    hideSupplementMenu(); // 보충 메뉴 화면 숨김
                }
            }
        });

        // The click handler repeats the focus handler because tapping a field that already has
        // focus raises no focus change.
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottomIfNeeded(); // 채팅 스크롤 하단으로
                hideSupplementMenu(); // 보충 메뉴 화면 숨김
            }
        });

        //검색 placeholder 처리
        searchEdit.setHint(TSLocaleString.getSearch());
        //검색창에서 포커스처리 하단 스크롤 처리
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    scrollToBottomIfNeeded(); // 채팅 스크롤 하단으로
                }
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottomIfNeeded(); // 채팅 스크롤 하단으로
            }
        });

        //검색창에서 엔터 처리
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled; any other key or the matching key-up
                // returns false so the field processes it normally.
                if ((event.getAction() != KeyEvent.ACTION_DOWN) || keyCode != KeyEvent.KEYCODE_ENTER)
                    return false;
                TSLogger.d("searchedit enter");
                // Backslashes and single quotes are escaped for the single-quoted literal below,
                // so a keyword such as a'b reaches the page as 'a\'b'; newlines are not escaped
                // here.
                String keyword = searchEdit.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
                // The second argument is 1 when searching oldest first and 0 otherwise; returning
                // true afterwards consumes the Enter so no newline reaches the field.
                mainWebView.evaluateJavascript("weltara.app.chat.search('"+ keyword +"', "+(searchOldestFirst ? 1 : 0)+")", null);
                //키보드 숨김 처리
                TSUtil.hideKeyboard(ChatActivity.this, searchEdit);
                return true;
            }
        });
        //검색창 닫기 버튼 이벤트
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the normal chat layout, the reverse of the search listener in
                // onPostCreate, then tells the page to leave search mode: searchModeView runs
                // before exitSearch, in that order.
                titleLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                optionLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                TSUtil.hideKeyboard(ChatActivity.this, searchEdit);
                mainWebView.evaluateJavascript("weltara.app.chat.searchModeView()", null);
                mainWebView.evaluateJavascript("weltara.app.chat.exitSearch()", null);
            }
        });
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the option row replaces the search row, since the
                // search field loses its place on screen.
                TSUtil.hideKeyboard(ChatActivity.this, searchEdit);
                searchLayout.setVisibility(View.GONE);
                optionLayout.setVisibility(View.VISIBLE);
            }
        });

        //옵션창 닫기 버튼 이벤트
        findViewById(R.id.button_option_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.GONE);
            }
        });

        ((RadioButton) findViewById(R.id.radio_latest)).setText(TSLocaleString.getLatestMessage());
        ((RadioButton) findViewById(R.id.radio_latest)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Both radio listeners set the same flag consistently: latest checked gives false,
            // oldest checked gives true, and unchecking either gives the opposite, so the final
            // value matches whichever button is checked.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchOldestFirst = !isChecked;
            }
        });
        ((RadioButton) findViewById(R.id.radio_oldest)).setText(TSLocaleString.getFind());
        ((RadioButton) findViewById(R.id.radio_oldest)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                searchOldestFirst = isChecked;
            }
        });

        //이전 다음 버튼으로 이동
        ((TextView) findViewById(R.id.tv_previous)).setText(TSLocaleString.getPrevious());
        findViewById(R.id.layout_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous sends 1 and next sends 0 to the same page function, which picks the
                // direction from that argument.
                mainWebView.evaluateJavascript("weltara.app.chat.previousAndMextSearch(1)", null);
            }
        });
        ((TextView) findViewById(R.id.tv_next)).setText(TSLocaleString.getNext());
        findViewById(R.id.layout_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWebView.evaluateJavascript("weltara.app.chat.previousAndMextSearch(0)", null);
            }
        });
        ((TextView) findViewById(R.id.tv_result)).setText(TSLocaleString.getResult());

        //상세보기 닫기 버튼 이벤트
        findViewById(R.id.button_detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailView();
            }
        });

        doneButton.setText(TSLocaleString.getDone());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is closed first, then the checked goods are read from the detail
                // page. The script result arrives as a JSON string literal, so the handler drops
                // the first and last characters (the quotes) and removes every backslash, then
                // runs the remaining text as script in the main page. For example "f(\"x\")"
                // becomes f("x"). Backslashes that belong to the script itself are removed as
                // well.
                hideDetailView();
                detailWebView.evaluateJavascript("javascript:weltara.app.chat.getCheckGoods()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handleValue(value);
                    }

                    public void handleValue(String value) {
                        value = value.substring(1, value.length() - 1);
                        value = value.replace("\\", "");
                        mainWebView.evaluateJavascript(value, null);
                    }
                });
            }
        });

        //컨텐츠 다운로드 버튼 이벤트
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The URL is built from the fileSeq of the content view that is open;
                // originFileName, from the file-info request, names the saved file.
                Uri imageUri = Uri.parse(TSUtil.getFullUrl("/common/file/download?fileSeq=") + fileSeq);
                DownloadManager.Request request = new DownloadManager.Request(imageUri);
                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                // Media scanning and a completion notification let the saved file show up in
                // galleries and the notification shade.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, originFileName);

                long downloadId = downloadManager.enqueue(request);

                final DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // The filter accepts every status, so the query finds the row in whichever state
                // it is; only the success and failure branches below end the loop, while pending,
                // running and paused rows keep it querying.
                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                //다운로드가 성공 또는 실패할 때까지 반복 조회
                // Polled on its own thread, so the screen stays responsive, until the download ends
                // or is gone.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass opens a fresh cursor and closes it before branching. A query
                        // that returns no row means the download no longer exists, and the thread
                        // ends without a message.
                        while (true) {
                            Cursor cursor = downloadManager.query(query);
                            if (cursor.moveToFirst()) {
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                cursor.close();
                                if(status == DownloadManager.STATUS_SUCCESSFUL){
                                    // Toasts must be shown on the UI thread, so each result
                                    // message is posted back with runOnUiThread.
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), TSLocaleString.getDownloadSuccess(), Toast.LENGTH_LONG).show());
                                    return;
                                }else if(status == DownloadManager.STATUS_FAILED){
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), TSLocaleString.getDownloadImageDelay(), Toast.LENGTH_LONG).show());
                                    return;
                                }
                            } else {
                                cursor.close();
                                return;
                            }
                        }
                    }
                }).start();
            }
        });
        ((TextView) findViewById(R.id.tv_download)).setText(TSLocaleString.getDownload());

        //타계정 닫기 버튼 이벤트
        findViewById(R.id.button_other_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOtherView();
            }
        });

        //컨텐츠 닫기 버튼 이벤트
        findViewById(R.id.button_content_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContentView();
            }
        });

        // The listener adjusts the native controls as each main page starts loading: a URL that
        // contains "cart" anywhere hides the input bar and the title search and custom buttons,
        // and any other URL shows them again.
        TSUtil.initWebView(ChatActivity.this, mainWebView).setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.contains("cart")) {
                    //장바구니
                    inputLayout.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    customButton.setVisibility(View.GONE);
                } else {
                    inputLayout.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    customButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });


        // The page address comes only from the launching intent; without it the user is told to
        // enter one and the screen closes when the dialog is confirmed.
        String url = getIntent().getStringExtra("url");
        if(url != null) {
            TSUtil.loadUrl(this, mainWebView, url);
        } else {
            AlertDialogUtil.showAlertDialog(this, TSLocaleString.getEnterUrl(), TSLocaleString.getCheck(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        //detail webview의 webviewclient 리슨너 등록을 위해 필요. detail web 은 여러 곳에서 열기 때문에 하나의 webviewclient만 사용.
        webViewClient = TSUtil.initWebView(ChatActivity.this, detailWebView);
        // The other and content WebViews get the same setup, but their clients are not kept, since
        // nothing here changes their listeners.
        TSUtil.initWebView(ChatActivity.this, otherWebView);
        TSUtil.initWebView(ChatActivity.this, contentWebView);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        //타이틀 처리
        setTitleText("CHAT");
        // onPostCreate runs after onCreate, so the title bar set up here can use the views bound
        // there; the menu button acts as back and closes the screen.
        setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setImageMenuButton(R.drawable.icon_title_back);
        setImageSearchButton(R.drawable.icon_title_search);
        setImageCustomButton(R.drawable.icon_title_chat_setting);
        showSearchButton(true);
        showCustomButton(true);

        //1계층 타이틀 검색, 기타 버튼 이벤트 시작
        setSearchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to search mode: the page is told first, then the title and input bars
                // give way to the search and result bars, and the panel and keyboard are closed.
                mainWebView.evaluateJavascript("weltara.app.chat.searchModeView()", null);
                titleLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                hideSupplementMenu();
                TSUtil.hideKeyboard(ChatActivity.this, inputEdit);
            }
        });
        setCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page returns the settings page address as a JSON string; every double quote
                // is removed, turning "url" into url, and the result opens in the detail overlay
                // with an empty title and no done button.
                mainWebView.evaluateJavascript("javascript:weltara.app.chat.getSettingData()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        handleValue(value);
                    }

                    public void handleValue(String value) {
                        if(value != null) {
                            value = value.replace("\"", "");
                            showDetailWithoutDone("", value);
                        }
                    }
                });
            }
        });
        //1계층 타이틀 검색, 기타 버튼 이벤트 끝
    }


    @Override
    public void onResume() {
        super.onResume();

        // The first resume only sets the flag; later resumes, for example after the camera, the
        // gallery or another screen, reload the main page.
        if(hasResumed) {
            mainWebView.reload();
        } else {
            hasResumed = true;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this screen and loads its URL into the main page; an intent without
        // a URL leaves the current page as it is.
        String url = intent.getStringExtra("url");
        if(url != null)
            TSUtil.loadUrl(this, mainWebView, url);
    }

    @Override
    protected void callCallback(String js) {
        // Runs script handed in through the base class in the main page, with the result ignored.
        mainWebView.evaluateJavascript(js, null);
    }

    /**
     * The add button icon is changed together with the panel, so the icon always reflects whether
     * the panel is open.
     */
    private void hideSupplementMenu() {
        addButton.setBackgroundResource(R.drawable.icon_chat_supplment_on);
        addLayout.setVisibility(View.GONE);
    }

    private void showSupplementMenu() {
        addButton.setBackgroundResource(R.drawable.icon_chat_supplment_off);
        addLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the detail overlay with its title, shows the done button only when requested, and
     * loads the URL; the page title may later replace the title through callSetTitle.
     */
    private void showDetailView(String title, boolean isShowDone, String url) {
        detailLayout.setVisibility(View.VISIBLE);
        detailTitle.setText(title);

        if(isShowDone) {
            doneButton.setVisibility(View.VISIBLE);
        }else {
            doneButton.setVisibility(View.GONE);
        }

        TSUtil.loadUrl(this, detailWebView, url);
    }

    /**
     * Used by the settings button and callOpenWebView, neither of which needs the done step.
     */
    private void showDetailWithoutDone(String title, String url) {
        showDetailView(title, false, url);
    }

    private void hideDetailView() {
        detailLayout.setVisibility(View.GONE);
    }

    private void showOtherView(String title, String url) {
        otherLayout.setVisibility(View.VISIBLE);
        otherTitle.setText(title);
        TSUtil.loadUrl(this, otherWebView, url);
    }

    private void hideOtherView() {
        otherLayout.setVisibility(View.GONE);
    }

    private void showContentView(String title, String url) {
        contentLayout.setVisibility(View.VISIBLE);
        contentTitle.setText(title);
        TSUtil.loadUrl(this, contentWebView, url);
    }

    private void hideContentView() {
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void callSetSearchCnt(int count) {
        // The count is turned into text first, since setText with an int would be read as a string
        // resource id.
        resultText.setText("" + count);
    }

    @Override
    public void callSetTitle(String title, WebView view) {
        // The title goes to whichever surface the calling WebView belongs to; a title from
        // contentWebView matches no branch, so the content overlay keeps the title it was opened
        // with.
        if(view == mainWebView)
            setTitleText(title);
        else if(view == detailWebView) {
            detailTitle.setText(title);
        } else if(view == otherWebView) {
            otherTitle.setText(title);
        }
    }

    @Override
    public void callOpenChatDetailView(String title, String url, int fileSeq) {
        // fileSeq is stored before anything else because the download button reads it later; the
        // content overlay is shown at once while the file info loads behind a progress indicator.
        this.fileSeq = fileSeq;
        showContentView(title, url);

        showProgress();
        HashMap<String, String> options = new HashMap<>();
        options.put("fileSeq", fileSeq+"");
        NetworkManager.getInstance().requestUrl(ChatActivity.this, "/app/v1/downloadFileInfo?fileSeq=" + fileSeq, options, new SuccessListener() {
            @Override
            public void onSuccess(JSONObject response) {
                hideProgress();
                try {
                    // On success only the original file name is stored; a missing key shows the
                    // JSON error message instead.
                    originFileName = response.getString("originFileName");
                } catch (JSONException e) {
                    AlertDialogUtil.showAlertDialog(ChatActivity.this, e.getMessage());
                }
            }
        }, new FailureListener() {
            @Override
            public void onFailure(JSONObject response, boolean isException) {
                hideProgress();
                // Server failures show the server message and close the content overlay when
                // confirmed; exception failures show nothing here and leave the overlay open.
                if(!isException) {
                    try {
                        String msg = response.getString("msg");
                        AlertDialogUtil.showAlertDialog(ChatActivity.this, msg, TSLocaleString.getCheck(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideContentView();
                            }
                        });
                    } catch (JSONException e) {
                        AlertDialogUtil.showAlertDialog(ChatActivity.this, e.getMessage());
                    }
                }
            }
        });

    }

    @Override
    public void callOpenChatOtherView(String title, String url) {
        showOtherView(title, url);
    }

    @Override
    public void callOpenWebView(String url) {
        // Installs a listener with empty callbacks on the detail client before opening the page;
        // getPageTitle removes it again once a title arrives.
        webViewClient.setOnCustomWebViewListener(new CustomWebViewClient.OnCustomWebViewListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        showDetailWithoutDone("", url);
    }

    @Override
    public void getPageTitle(String title) {
        // Sets the detail title and clears the listener that callOpenWebView installed, so later
        // detail loads run with no listener.
        detailTitle.setText(title);
        webViewClient.setOnCustomWebViewListener(null);
    }

    @Override
    public void callChatViewClose(boolean isRefresh) {
        // Returns RESULT_OK with a refresh flag so the calling screen can decide whether to
        // refresh, then closes this one.
        setResult(RESULT_OK, new Intent().putExtra("refresh", isRefresh));
        finish();
    }

    @Override
    public boolean callOpenChatView(String url, WebView view) {
        // Navigation from the main page returns false and is not handled here. From any overlay,
        // all three overlays are closed and the URL is loaded in the main page, returning true.
        if(view == mainWebView) {
            return false;
        } else {
            hideDetailView();
            hideOtherView();
            hideContentView();

            TSUtil.loadUrl(this, mainWebView, url);
            return true;
        }
    }

    @Override
    public void callOpenDetailView(String url) {
        // This screen is closed first and the detail screen is then opened with the URL.
        finish();
        TSUtil.openDetail(this, url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TSConstant.REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_OK && data != null) {
                // Each returned path becomes a map with file and type. A path ending in mp4 is
                // sent as is with type video, for example a/b.mp4 gives file a/b.mp4 and type
                // video; any other path is first passed through TSUtil.editImage and sent with
                // type image.
                List<String> result = data.getStringArrayListExtra("result");
                List<Map<String, String>> filePath = new ArrayList<Map<String,String>>();
                for(String path : result) {
                    TSLogger.d("path = " + path);
                    Map<String, String> item = new HashMap<>();
                    if (path.endsWith("mp4")) {
                        item.put("file", path);
                        item.put("type", "video");
                        TSLogger.e("#### chat gallery video : " + path);
                    } else {
                        item.put("file", TSUtil.editImage(path));
                        item.put("type", "image");
                        TSLogger.e("#### chat gallery image : " + path);
                    }
                    filePath.add(item);
                }
                TSLogger.d("filePath = " + filePath.toString());

                uploadFiles(filePath);
            }
        } else if (requestCode == TSConstant.REQUEST_CODE_CAMERA) {
            if (resultCode == RESULT_OK) {
                // fileName is a base path without extension; the capture is looked for as .jpg
                // first and then as .mp4, so a photo wins if both exist, and nothing is uploaded
                // when neither exists.
                if (fileName != null) {
                    List<Map<String, String>> filePath = new ArrayList<Map<String,String>>();

                    if (new File(fileName + ".jpg").exists()) {
                        Map<String, String> item = new HashMap<>();
                        item.put("file", TSUtil.editImage(fileName + ".jpg"));
                        item.put("type", "image");
                        filePath.add(item);
                        uploadFiles(filePath);
                    } else if (new File(fileName + ".mp4").exists()) {
                        Map<String, String> item = new HashMap<>();
                        item.put("file", fileName + ".mp4");
                        item.put("type", "video");
                        filePath.add(item);
                        uploadFiles(filePath);
                    } else {
                        TSLogger.d("file not found");
                    }
                } else {
                    TSLogger.d("file uri is null");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadFiles(List<Map<String, String>> filePath) {
        // A null or empty list returns before the progress indicator is shown, so no request is
        // sent and no indicator is left on screen.
        if (filePath == null || filePath.size() == 0)
            return;
        showProgress();
        NetworkManager.getInstance().requestUrlUpload(ChatActivity.this, "/api/chat/registSendImageUpload", filePath, null, new SuccessListener() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                hideProgress();
                // The server answers with one entry per uploaded file in a data array, and each
                // entry is turned into one chat message in the same order.
                JSONArray dataArray = response.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject data = dataArray.getJSONObject(i);
                    int code = data.getInt("code");
                    String contentType = data.getString("contentType");
                    String fullPath = data.getString("fullPath");
                    String msg = data.getString("msg");
                    long fileSeq = data.getLong("fileSeq");

                    // A success code posts the file as a media message, the rest post the server
                    // message as plain text.
                    if (code == TSConstant.E200) {
                        // JSONObject.quote wraps the path in double quotes and escapes it, giving
                        // a valid script string. The type is chosen from the content type prefix:
                        // image/jpeg gives IMAGE, and anything else, such as video/mp4, gives
                        // VIDEO. fileSeq goes as the third argument.
                        mainWebView.evaluateJavascript("weltara.app.chat.sendMessage("+JSONObject.quote(fullPath)+", '"+(contentType.startsWith("image") ? "IMAGE" : "VIDEO")+"', '"+fileSeq+"')", null);
                    } else {
                        mainWebView.evaluateJavascript("weltara.app.chat.sendMessage("+JSONObject.quote(msg)+", 'TEXT')", null);
                    }
                }
            }
        });
    }

    /**
     * 웹뷰의 스크롤 상태를 확인하여 필요할 때만 채팅 하단으로 스크롤한다.
     */
    private void scrollToBottomIfNeeded() {
        // The page reports whether scrolling is needed. Script results come back as JSON, so only
        // a boolean true arrives as the bare text true and matches; a string "true" would arrive
        // with its quotes and would not match.
        mainWebView.evaluateJavascript("javascript:weltara.app.chat.getIsScroll()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleValue(value);
            }

            public void handleValue(String isScroll) {
                if("true".equals(isScroll)) {
                    //300ms 후 하단으로 스크롤
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 300 ms after the check so the scroll comes after the layout
                            // change that triggered it, such as the keyboard or panel opening.
                            mainWebView.evaluateJavascript("weltara.app.chat.scrollBottom()", null);
                        }
                    }, 300);
                }
            }
        });

    }

    @Override
    protected void goCart(String path) {
        TSLogger.e("ChatActivity goCart");
        TSUtil.loadUrl(this, mainWebView, path);
    }
}
