/*
 * WebView subclass with nothing of its own: its three constructors only pass their arguments on to
 * WebView's, so code or layout XML can create it.
 */
package com.obvizo.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the detail layouts.
 */
public class ObservableWebView extends WebView {

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
