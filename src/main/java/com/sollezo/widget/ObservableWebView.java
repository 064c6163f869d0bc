package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Custom web view, which extends the web view to support scroll detection (y-coordinate)
 */

public class ObservableWebView extends WebView {

	private OnScrollChangedListener onScrollChangedListener;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * super runs first so WebView handles its own scroll before the listener hears of it. The
	 * listener gets this view and the new and old offsets, with t as the vertical one.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Only one listener is held, so a new one replaces the old. Null stops notifications.
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener
												   onScrollChangedListener) {
		this.onScrollChangedListener = onScrollChangedListener;
	}

	/**
	 * Notifies about a scroll changed event
	 */
	public interface OnScrollChangedListener {
		/**
		 * @param webview    the web view that was scrolled
		 * @param l          current left scroll position
		 * @param t          current top scroll position
		 * @param oldl       old left scroll position
		 * @param oldt		 old top scroll position
		 */
		void onScrollChanged(WebView webview, int l, int t, int oldl, int oldt);
	}

}
