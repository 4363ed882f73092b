package com.obvizo.v2.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the app's generated pages: logs the pages it finishes and the load errors.
 */
public class CustomWebViewClient extends WebViewClient {

	private static final String TAG = CustomWebViewClient.class.getSimpleName();

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		GBLog.d(TAG, "page finished : " + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		GBLog.w(TAG, "error " + errorCode + " " + description + " : " + failingUrl);
	}
}
