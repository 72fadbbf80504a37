/*
 * Defines the host screen that carries out commands sent from web pages; CustomWebViewClient calls
 * one method per custom-scheme command, with values already parsed and, for links, decoded.
 */
package com.weltara.app.webview;

import android.webkit.WebView;

public interface ICustomWebView {
	void stopIndicator();
	void startIndicator();
	void goLoginPage();
	void callSetSearchCnt(int searchCnt);
	void callSetTitle(String title, WebView view);
	void callOpenChatDetailView(String label, String url, int fileSeq);
    void callOpenChatOtherView(String label, String url);
	void callOpenWebView(String url);
	void callImageFileDownload(String url);
	void callOpenPaymentView(String url);
	void callCloseWebView(String callback);
	void getPageTitle(String title);
	void callChatViewClose(boolean needRefresh);
	/**
	 * Its result becomes the return value of shouldOverrideUrlLoading when the host is a
	 * ChatActivity; true stops WebView from loading the chat URL.
	 */
	boolean callOpenChatView(String url, WebView view);
	void callOpenDetailView(String url);
	void callCloseCurrentWebView(String callback);
	void callLikeState(boolean isLike);
	void callOpenLayer(String url, WebView view);
    boolean callCloseLayer(String callback);
	void callShowPopupCart(String title, String btnMsg, String url);
	void callChangeLanguege(String languege);

	void callOpenCamera(String type, String cameraFrontUrl, String callback, boolean isEdit);
	void callOpenCameraRoll(String type, int maxNum, String cameraFrontUrl, String callback, boolean isEdit);
}
