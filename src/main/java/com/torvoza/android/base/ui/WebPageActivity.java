package com.torvoza.android.base.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" extra in a WebView. Links open inside the view, and back moves
 * back through its history before leaving. No session is needed, so pages can be shown before
 * sign-in.
 */
public class WebPageActivity extends Activity {

	private static final String URL = "url";

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		String url = getIntent().getStringExtra(URL);
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	public static class Intent extends android.content.Intent {

		public Intent(Context packageContext, String url) {
			this(packageContext, WebPageActivity.class);
			putExtra(URL, url);
		}

		/**
		 * For subclasses of WebPageActivity; the url extra is put by the caller.
		 */
		public Intent(Context packageContext, Class<?> cls) {
			super(packageContext, cls);
		}
	}
}
