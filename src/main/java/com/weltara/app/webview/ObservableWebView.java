/*
 * A WebView that reports each change of its scroll position to one optional callback; each setter
 * call replaces the callback rather than adding another.
 */
package com.weltara.app.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		public void onScroll(int l, int t);
	}

	private OnScrollChangedCallback scrollCallback;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base handling runs first; only the new horizontal and vertical offsets are passed
		// on, and the old ones are dropped.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollCallback != null) {
			scrollCallback.onScroll(l, t);
		}
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return scrollCallback;
	}

	public void setOnScrollChangedCallback(final OnScrollChangedCallback callback) {
		scrollCallback = callback;
	}
}
