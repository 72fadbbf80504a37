/*
 * Routes every navigation of the app's WebViews. URLs in the app's custom scheme are parsed by
 * TSUtil.parseScheme into a key/value map and dispatched by their command key to the
 * ICustomWebView host. Chat URLs on the configured server are handed to the host as native
 * screens, and anything else goes to TSUtil.openPage unless it loads inside a layer WebView. Page
 * start, finish and error are forwarded to an optional listener; on finish, the page's cookies are
 * copied into TSConstant first. The host is expected to be a BaseActivity, which several methods
 * cast it to.
 */
package com.weltara.app.webview;

import android.graphics.Bitmap;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltara.app.activity.BaseActivity;
import com.weltara.app.activity.ChatActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.util.TSUtil;
import com.weltara.app.view.LayerWebView;

import java.util.HashMap;

public class CustomWebViewClient extends WebViewClient {

	/**
	 * The host that carries out bridge commands; a null host makes every command a silent no-op
	 * while custom-scheme URLs are still swallowed.
	 */
	private ICustomWebView webViewCallback;
	private OnCustomWebViewListener listener;

	public interface OnCustomWebViewListener {
		void onPageStarted(WebView view, String url, Bitmap favicon);
		void onPageFinished(WebView view, String url);
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	public CustomWebViewClient(ICustomWebView webViewCallback) {
		this.webViewCallback = webViewCallback;
	}

	public void setOnCustomWebViewListener(OnCustomWebViewListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		TSLogger.d("shouldOverrideUrlLoading = " + url);
		// Any custom-scheme URL returns true below, even with no command or an unknown one, so
		// WebView never tries to load it.
		if (url.startsWith("weltara://")) {

			HashMap<String, String> scheme = TSUtil.parseScheme(url);

			if (scheme.containsKey("command")) {

				if (scheme.get("command").equals("callSetSearchCnt")) {

					// A missing or non-numeric searchCnt throws NumberFormatException out of this
					// method.
					int searchCount = Integer.parseInt(scheme.get("searchCnt"));
					if (webViewCallback != null)
						webViewCallback.callSetSearchCnt(searchCount);

				} else if (scheme.get("command").equals("callSetTitle")) {

					String title = scheme.get("title");
					if (title != null) {
						title = TSUtil.getURLDecode(title);
					} else {
						title = "";
					}

					if (webViewCallback != null)
						webViewCallback.callSetTitle(title, view);

				} else if (scheme.get("command").equals("callOpenCamera")) {

					String type = scheme.get("type");
					String cameraFrontUrl = scheme.get("url");
					if (cameraFrontUrl != null) cameraFrontUrl = TSUtil.getURLDecode(cameraFrontUrl);
					String callback = scheme.get("callback");
					// Only the exact text true turns edit on; TRUE, 1 or a missing value all give
					// false.
					boolean isEdit = "true".equals(scheme.get("edit"));
					if (webViewCallback != null)
						webViewCallback.callOpenCamera(type, cameraFrontUrl, callback, isEdit);

				} else if (scheme.get("command").equals("callOpenCameraRoll")) {

					String type = scheme.get("type");
					String cameraFrontUrl = scheme.get("url");
					if (cameraFrontUrl != null) cameraFrontUrl = TSUtil.getURLDecode(cameraFrontUrl);
					String callback = scheme.get("callback");
					boolean isEdit = "true".equals(scheme.get("edit"));

					// Falls back to one image. For max=abc, or no max at all
					// (Integer.parseInt(null) also throws NumberFormatException), maxNum stays 1;
					// max=5 gives 5.
					int maxNum = 1;
					try { maxNum = Integer.parseInt(scheme.get("max")); } catch(NumberFormatException e) {}

					if (webViewCallback != null)
						webViewCallback.callOpenCameraRoll(type, maxNum, cameraFrontUrl, callback, isEdit);

				} else if (scheme.get("command").equals("callOpenChatDetailView")) {

					String title = scheme.get("title");
					// fileSeq must be a number here, and the title is passed on as received,
					// without URL decoding.
					int fileSeq = Integer.parseInt(scheme.get("fileSeq"));

					String urlEncode = scheme.get("url");
					// Link parameters arrive URL-encoded: each is decoded, then passed through
					// TSUtil.getFullUrl before the host sees it. Most link commands below follow
					// the same two steps.
					String detailURL = TSUtil.getURLDecode(urlEncode);

					detailURL = TSUtil.getFullUrl(detailURL);

					if (webViewCallback != null)
						webViewCallback.callOpenChatDetailView(title, detailURL, fileSeq);

				} else if (scheme.get("command").equals("callOpenChatOtherView")) {

					String title = scheme.get("title");
					title = TSUtil.getURLDecode(title);

					String urlEncode = scheme.get("url");
					String otherUrl = TSUtil.getURLDecode(urlEncode);
					otherUrl = TSUtil.getFullUrl(otherUrl);

					if (webViewCallback != null)
						webViewCallback.callOpenChatOtherView(title, otherUrl);

					// Returns early, with the same true that every custom-scheme URL gets.
					return true;
				} else if (scheme.get("command").equals("callOpenWebView")) {
					String webUrl = scheme.get("url");
					webUrl = TSUtil.getURLDecode(webUrl);
					webUrl = TSUtil.getFullUrl(webUrl);

					if (webViewCallback != null)
						webViewCallback.callOpenWebView(webUrl);

				} else if (scheme.get("command").equals("callImageFileDownload")) {

					String imageUrl = scheme.get("url");
					imageUrl = TSUtil.getURLDecode(imageUrl);
					imageUrl = TSUtil.getFullUrl(imageUrl);
					if (webViewCallback != null)
						webViewCallback.callImageFileDownload(imageUrl);

				} else if (scheme.get("command").equals("callOpenPaymentView")) {

					String paymentUrl = scheme.get("url");

					paymentUrl = TSUtil.getURLDecode(paymentUrl);
					paymentUrl = TSUtil.getFullUrl(paymentUrl);
					if (webViewCallback != null)
						webViewCallback.callOpenPaymentView(paymentUrl);

				} else if (scheme.get("command").equals("callCloseWebView")) {

					String callback = scheme.get("callback");
					// Only a present callback is decoded, so the host receives null when the page
					// sends none.
					if (callback != null)
						callback = TSUtil.getURLDecode(callback);

					if (webViewCallback != null)
						webViewCallback.callCloseWebView(callback);

				} else if (scheme.get("command").equals("getPageTitle")) {

					String title = scheme.get("title");
					if (webViewCallback != null)
						webViewCallback.getPageTitle(title);

				} else if (scheme.get("command").equals("callChatViewClose")) {

					boolean isRefresh = "true".equals(scheme.get("refresh"));
					if (webViewCallback != null)
						webViewCallback.callChatViewClose(isRefresh);

				} else if (scheme.get("command").equals("showIndicator")) {

					if (webViewCallback != null)
						webViewCallback.startIndicator();

				} else if (scheme.get("command").equals("hideIndicator")) {

					if (webViewCallback != null)
						webViewCallback.stopIndicator();

				} else if (scheme.get("command").equals("callOpenDetailView")) {

					String detailURL = scheme.get("url");
					detailURL = TSUtil.getURLDecode(detailURL);
					detailURL = TSUtil.getFullUrl(detailURL);
					if (webViewCallback != null)
						webViewCallback.callOpenDetailView(detailURL);

				} else if (scheme.get("command").equals("callCloseCurrentWebView")) {

					String callback = scheme.get("callback");
					if (callback != null)
						callback = TSUtil.getURLDecode(callback);

					if (webViewCallback != null)
						webViewCallback.callCloseCurrentWebView(callback);

				} else if (scheme.get("command").equals("callLikeState")) {

					boolean isLike = "true".equals(scheme.get("isLike"));

					if (webViewCallback != null)
						webViewCallback.callLikeState(isLike);

				} else if (scheme.get("command").equals("callOpenLayer")) {

					String detailURL = scheme.get("url");
					detailURL = TSUtil.getURLDecode(detailURL);
					detailURL = TSUtil.getFullUrl(detailURL);
					if (webViewCallback != null) {
						webViewCallback.callOpenLayer(detailURL, view);
					}

				} else if (scheme.get("command").equals("callCloseLayer")) {

					String callback = scheme.get("callback");
					if (callback != null) {
						callback = TSUtil.getURLDecode(scheme.get("callback"));
					}

					if (webViewCallback != null) {
						webViewCallback.callCloseLayer(callback);
					}

				} else if (scheme.get("command").equals("callShowPopupCart")) {

					// All three values are decoded whether present or not; what a missing one
					// yields depends on TSUtil.getURLDecode.
					String title = TSUtil.getURLDecode(scheme.get("title"));
					String btnMsg = TSUtil.getURLDecode(scheme.get("msgBtn"));
					String cartUrl = TSUtil.getURLDecode(scheme.get("url"));

					TSLogger.e("callShowPopupCart title : " + title);
					TSLogger.e("callShowPopupCart btnMsg : " + btnMsg);
					TSLogger.e("callShowPopupCart url : " + cartUrl);

					if (webViewCallback != null) {
						webViewCallback.callShowPopupCart(title, btnMsg, cartUrl);
					}

				} else if (scheme.get("command").equals("callChangeLanguege")) {

					String languege = TSUtil.getURLDecode(scheme.get("languege"));

					TSLogger.e("callChangeLanguege languege : " + languege);

					if (webViewCallback != null) {
						webViewCallback.callChangeLanguege(languege);
					}

				}
			}
			return true;
		} else if (url.startsWith(TSConstant.getServerUrl() + "/chat/chatView")) {

			// A ChatActivity host decides itself whether WebView loads a chat-screen URL; any
			// other host opens it and the URL is consumed.
			if (webViewCallback instanceof ChatActivity) {
				return webViewCallback.callOpenChatView(url, view);
			}

			if (webViewCallback != null)
				webViewCallback.callOpenChatView(url, view);

			return true;
		} else if (!(webViewCallback instanceof CommonWebActivity)
				&& (url.startsWith(TSConstant.getServerUrl() + "/chat/chatListBuyer")
					|| url.startsWith(TSConstant.getServerUrl() + "/chat/chatListSeller"))) {

			// Reached for buyer and seller chat lists unless the host is a CommonWebActivity;
			// these lists open as a new web screen and the URL is consumed.
			if (webViewCallback != null) {
				webViewCallback.callOpenWebView(url);
			}

			return true;
		} else{

			// false lets WebView load the URL itself, both inside a layer WebView and when
			// anything throws, such as with a host that is not a BaseActivity. Otherwise
			// TSUtil.openPage decides.
			boolean bOverride = false;

			try {
				BaseActivity activity = (BaseActivity) webViewCallback;
				if(!isInLayerWebView(view)){
					bOverride = TSUtil.openPage(activity, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bOverride;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		TSLogger.d("onPageStarted @@ url = " + url);

		if (listener != null) {
			listener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);

		// Casting null yields null, so a null host just skips hiding the progress indicator.
		BaseActivity baseActivity = (BaseActivity) webViewCallback;
		if (baseActivity != null) {
			baseActivity.hideProgress();
		}

		TSLogger.d("onPageFinished ## url = " + url);

		// evaluateJavascript returns the JSON encoding of the result, so the cookie string arrives
		// wrapped in double quotes: for example, a=1; b=2 arrives as "a=1; b=2" with the quotes
		// included.
		view.evaluateJavascript("document.cookie", new ValueCallback() {

			@Override
			public void onReceiveValue(Object value) {
				handleCookies((String) value);
			}

			public void handleCookies(String cookie) {
				TSLogger.d("cookie = " + cookie);
				// The listener hears that the page finished only inside this asynchronous
				// callback, after TSConstant.cookies is set and TSUtil.setWAAL is fed the WAAL
				// cookie, so listeners read the new values.
				TSConstant.cookies = cookie;
				TSUtil.setWAAL(TSConstant.getCookie("WAAL"));

				if (listener != null) {
					listener.onPageFinished(view, url);
				}
			}
		});
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// The default implementation cancels the request, so no credentials are supplied; the
		// lines after it only log the host and realm.
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
		TSLogger.d("onReceivedHttpAuthRequest host = " + host);
		TSLogger.d("onReceivedHttpAuthRequest realm = " + realm);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		super.onReceivedError(view, errorCode, description, failingUrl);

		TSLogger.e("CommonWebview errorCode >> " + errorCode);

		// Hides the progress indicator on an error, as onPageFinished does on success, before
		// forwarding to the listener.
		BaseActivity baseActivity = (BaseActivity) webViewCallback;
		if (baseActivity != null) {
			baseActivity.hideProgress();
		}

		if (listener != null) {
			listener.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * True when the view is one of the host BaseActivity's layer WebViews, matched by identity;
	 * navigation inside a layer is then never handed to TSUtil.openPage.
	 */
	private boolean isInLayerWebView(WebView view){

		for(LayerWebView layerWebView : ((BaseActivity)webViewCallback).layerWebViewList){

			if(layerWebView.getWebView() == view)
				return true;

		}

		return false;
	}

}
