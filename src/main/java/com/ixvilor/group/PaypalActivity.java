/*
 * Opens the payment page given in the "url" extra inside a WebView with JavaScript turned on.
 * Every link the page follows is loaded in the same WebView. A progress bar tracks loading, and
 * the back key steps back through the page history before closing the screen.
 */
package com.ixvilor.group;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * 支付宝网页支付：在WebView中打开extra "url"（下单结果的alipaywapurl）。
 * 返回时下单页不看结果码，而是向服务器查询支付状态。
 */
public class PaypalActivity extends AutoActivity {

	private WebView webView = null;
	private ImageView backView = null;
	private ProgressBar webProgressBar = null;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paypal);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Read once at creation; a null or empty value leaves the WebView blank.
		url = getIntent().getStringExtra("url");

		backView = (ImageView) findViewById(R.id.paypal_back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		webProgressBar = (ProgressBar) findViewById(R.id.paypal_progress);
		webView = (WebView) findViewById(R.id.paypal_webview);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webViewSettings = webView.getSettings();
		// JavaScript is turned on so the payment pages can run in this view.
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setDefaultTextEncodingName("utf-8");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 收银台的页面都在本WebView中打开
				view.loadUrl(url);
				// Returning true after loadUrl keeps the navigation inside this WebView rather
				// than handing it elsewhere.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				webProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error hides the progress bar the same way a finished page does, so it
				// never stays on screen.
				webProgressBar.setVisibility(View.INVISIBLE);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100 for the page that is loading.
				webProgressBar.setProgress(progress);
			}
		});

		if (url != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// 收银台里先逐页后退，退到第一页再返回下单页
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
