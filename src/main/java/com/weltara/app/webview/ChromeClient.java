/*
 * Turns the page's JavaScript alert and confirm into native dialogs, hands script-opened windows a
 * fresh WebView through the transport message, sends file requests to an image picker launched
 * from the Activity, and shows fullscreen video in a black overlay on the window's decor view.
 * File-chooser callbacks wait in static TSUtil fields for the picker result. The fullscreen fields
 * are filled by onShowCustomView and cleared by onHideCustomView.
 */
package com.weltara.app.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.util.AlertDialogUtil;
import com.weltara.app.util.TSUtil;

public class ChromeClient extends WebChromeClient {

	private Activity activity;

	public ChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
		TSLogger.e("##### Alert : " + message);

		AlertDialogUtil.showAlertDialog(view.getContext(), message, TSLocaleString.getCheck(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});

		// Returning true tells WebView the dialog is handled here; the page's script waits until
		// result.confirm() runs from the button.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {

		// Check answers the page's confirm() with true, and nope answers it with false.
		AlertDialogUtil.showAlertDialog(view.getContext(), message, TSLocaleString.getCheck(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}, TSLocaleString.getNope(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});

		return true;
	}

	//팝업창 오픈
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

		// The popup gets its own WebView: a WebView cannot host its own popup.
		WebView popup = new WebView(view.getContext());
		WebSettings settings = popup.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		// Sharing this client routes alerts, file requests and nested popups from the popup
		// through here too.
		popup.setWebChromeClient(this);

		// A window opened from script has no link under the finger, so no extra.
		TSLogger.d("onCreateWindow data = " + view.getHitTestResult().getExtra());
		// Setting the popup on the transport from resultMsg.obj and sending the message hands the
		// window to WebView; returning true reports that it was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(popup);
		resultMsg.sendToTarget();
		return true;
	}

	public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
		TSLogger.d("openFileChooser : " + acceptType + "/" + capture);
		// Held in a static TSUtil field, since the picker result reaches the Activity later under
		// REQUEST_CODE_GALLERY_FROM_WEB.
		TSUtil.mUploadMessage = valueCallback;
		launchFileChooser();
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		TSLogger.d("WebViewActivity A>5, OS Version : " + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");
		// A still-pending request is settled with null before it is replaced, so none is left
		// unanswered. fileChooserParams is ignored, so only images are offered.
		if (TSUtil.mFilePathCallback != null) {
			TSUtil.mFilePathCallback.onReceiveValue(null);
		}
		TSUtil.mFilePathCallback = filePathCallback;

		launchFileChooser();

		return true;
	}

	private void launchFileChooser() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		activity.startActivityForResult(intent, TSConstant.REQUEST_CODE_GALLERY_FROM_WEB);
	}

	/**
	 * Non-null exactly while a custom view is shown; show and hide test it to ignore repeated
	 * calls.
	 */
	private View customView;
	private FrameLayout fullscreenContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private int originalOrientation;
	private static final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	static class FullscreenContainer extends FrameLayout {

		public FullscreenContainer(Context ctx) {
			super(ctx);
			setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
		}

		/**
		 * Consuming every touch that no child takes keeps taps from reaching the WebView under the
		 * overlay.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // API 14 iceCreamSandwich(아이스크림샌드위치)
			// A second request while one is showing is refused by reporting it hidden at once;
			// this return also skips super.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			originalOrientation = activity.getRequestedOrientation();

			FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
			fullscreenContainer = new FullscreenContainer(activity);
			fullscreenContainer.addView(view, fullscreenParams);
			decor.addView(fullscreenContainer, fullscreenParams);
			customView = view;
			setFullscreen(true);
			customViewCallback = callback;
		}
		super.onShowCustomView(view, callback);
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation,  CustomViewCallback callback) {
		onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView() {
		if (customView == null) {
			return;
		}

		// Runs while customView is still set, because turning fullscreen off resets that view's
		// system UI visibility.
		setFullscreen(false);
		FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
		decor.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		customViewCallback.onCustomViewHidden();
		activity.setRequestedOrientation(originalOrientation);
	}

	private void setFullscreen(boolean enabled) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Only the FLAG_FULLSCREEN bit changes: OR sets it, AND with its complement clears it, and
		// other flags keep their values.
		int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (enabled) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
			if (customView != null) {
				customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
		win.setAttributes(winParams);
	}
}
