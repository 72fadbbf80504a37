package com.weltara.app.view;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltara.app.activity.BaseActivity;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

/**
 * Full-size layer that BaseActivity.callOpenLayer lays over the screen: a title bar with a close
 * button over a WebView. The WebView is set up for the owning activity, so the page's bridge calls
 * reach that activity; CustomWebViewClient keeps the layer's pages out of page routing.
 */
public class LayerWebView extends LinearLayout {
	private TextView titleText;
	private ImageButton closeButton;
	private WebView webView;
	/**
	 * The WebView whose page opened this layer. callCloseLayer runs its callback there.
	 */
	private WebView parentWebView;
	private OnLayerWebViewListener layerListener;

	public LayerWebView(BaseActivity activity) {
		super(activity);

		initViews(activity);
	}

	private void initViews(BaseActivity activity) {
		setOrientation(VERTICAL);
		// Opaque and clickable, so the screen below neither shows through nor takes touches.
		setBackgroundColor(Color.WHITE);
		setClickable(true);

		inflate(getContext(), R.layout.layer_web_view, this);

		titleText = (TextView)findViewById(R.id.layer_text_title);
		closeButton = (ImageButton)findViewById(R.id.layer_button_close);
		webView = (WebView)findViewById(R.id.layer_webview);

		TSUtil.initWebView(activity, webView);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (layerListener != null) {
					layerListener.onClose();
				}
			}
		});
	}

	/**
	 * Loads the page in the layer directly, without TSUtil.loadUrl's page routing.
	 */
	public void loadUrl(String url) {
		webView.loadUrl(TSUtil.getFullUrl(url));
	}

	public void setTitleText(String title) {
		titleText.setText(title);
	}

	public WebView getWebView() {
		return webView;
	}

	public void setParentWebView(WebView parentWebView) {
		this.parentWebView = parentWebView;
	}

	public WebView getParentWebView() {
		return parentWebView;
	}

	public void setOnLayerWebViewListener(OnLayerWebViewListener listener) {
		this.layerListener = listener;
	}

	public interface OnLayerWebViewListener {
		void onClose();
	}
}
