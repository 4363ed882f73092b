package com.obvizo.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll to a callback and gives a header a parallax
 * effect: the header's content moves at half the scroll speed.
 */
public class AboutScrollView extends ScrollView {

	public interface OnScrollChangedCallback {
		void onScroll(int oldY, int newY);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;
	private View mParallaxHeader;

	public AboutScrollView(Context context) {
		super(context);
	}

	public AboutScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mOnScrollChangedCallback = callback;
	}

	/** The header whose content lags behind the scroll; null for none. */
	public void setHeaderToParallax(View header) {
		mParallaxHeader = header;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mParallaxHeader != null)
			mParallaxHeader.scrollTo(0, -Math.max(t, 0) / 2);
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(oldt, t);
	}
}
