package com.solnevan.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "Link" extra. Links followed on that page open in the same view.
 */
public class CustomWebviewActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		String link = getIntent().getStringExtra("Link");
		if (!TextUtils.isEmpty(link)) {
			webView.loadUrl(link);
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first, then closes the screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
