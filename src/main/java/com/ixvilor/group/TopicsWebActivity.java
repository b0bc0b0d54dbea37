/*
 * Shows a topic's web page. The Topics object in the extras supplies the title and the URL loaded
 * into the WebView, and links clicked inside the page load in the same view. The progress bar is
 * shown on each page start and hidden on each finish. The title-bar back icon and the hardware
 * Back key both go through goBack. When the isTopFromService extra is true, goBack starts
 * IndexActivity before finishing.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.Topics;

/**
 * 网页专题（类型 2x）：在 WebView 里打开专题的 url。从提醒通知打开时，返回回到首页
 */
public class TopicsWebActivity extends AutoActivity {
	private Topics topics;
	private boolean isTopFromService = false;
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.topics_web);

		Bundle bundle = getIntent().getExtras();
		// The extras must exist and contain a topics object; getName and getUrl below read it
		// without a null check.
		topics = (Topics) bundle.getSerializable("topics");
		isTopFromService = bundle.getBoolean("isTopFromService", false);

		TextView titleView = (TextView) findViewById(R.id.topics_web_title);
		titleView.setText(topics.getName());
		ImageView back = (ImageView) findViewById(R.id.topics_web_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.topics_web_progress);
		webView = (WebView) findViewById(R.id.topics_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new TopicsWebViewClient());

		// Offline, the progress bar is hidden and the page stays blank, but the activity is not
		// closed.
		if (IxvilorApp.app.isNetWorkAvailable()) {
			webView.loadUrl(topics.getUrl());
		} else {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

	private void goBack() {
		if (isTopFromService) {
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
		}
		finish();
	}

	private class TopicsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 专题里的链接也在本页打开
			view.loadUrl(url);
			// Returning true after calling loadUrl here stops the WebView from handling the URL a
			// second time.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			// Back is consumed, so the WebView's page history is never walked back; one press
			// leaves the topic.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
		}
		super.onDestroy();
	}
}
