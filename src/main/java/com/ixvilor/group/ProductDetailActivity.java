/*
 * Shows a web page from the "url" extra in a WebView with a progress bar. The page is hidden from
 * each page start until it finishes or fails, while the WebChromeClient feeds load progress into
 * the bar. The title changes only when opened with fromShake, and issocket picks which text.
 * JavaScript is enabled and text defaults to UTF-8.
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
import android.widget.TextView;

public class ProductDetailActivity extends AutoActivity { 

	private WebView webView = null;
	private ImageView backLayout = null;
	ProgressBar webProgressBar = null;
	
	private boolean fromShake;
	private boolean issocket;
	private TextView tv_title;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_detail);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			fromShake = bundle.getBoolean("fromShake", false);
			issocket = bundle.getBoolean("issocket", false);
		}
		
		backLayout = (ImageView)findViewById(R.id.back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		if(fromShake){
			if(!issocket){
				tv_title.setText(R.string.look_action_info);
			}else{
				tv_title.setText(R.string.shake_award_cheats);
			}
		}
		
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		webView = (WebView)findViewById(R.id.product_item_desc_url);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setDefaultTextEncodingName("utf-8");
		webProgressBar = (ProgressBar)findViewById(R.id.product_item_desc_url_progress);
		// The progress bar is kept as the view's tag so the client callbacks can reach it; they
		// check its class before casting.
		webView.setTag(webProgressBar);
		webView.setVisibility(View.INVISIBLE);
		 
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every followed link loads in this same WebView instead of leaving the app;
				// returning true tells the WebView the load is handled here.
				webView.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				webView.setVisibility(View.INVISIBLE);
				final Object tag = webView.getTag();
				if (tag != null && tag.getClass() == ProgressBar.class)
				{
					((ProgressBar) tag).setVisibility(View.VISIBLE);
				}	
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				webView.setVisibility(View.VISIBLE);
				webProgressBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On an error the WebView is shown again so the error page is visible, and the bar
				// is hidden.
				webView.setVisibility(View.VISIBLE);
				final Object tag = webView.getTag();
				if (tag != null && tag.getClass() == ProgressBar.class)
				{
					((ProgressBar) tag).setVisibility(View.INVISIBLE);
				}	
			}
			
		});
		
		webView.setWebChromeClient(new WebChromeClient()
		{
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				
				webProgressBar.setProgress(progress);
			}
		});
		
		loadWebView();
	}
	
	private void loadWebView()
	{
		// A null or empty URL loads nothing, leaving the WebView invisible.
		if (url != null  && !url.equals("")) 
		{
			webView.loadUrl(url);
		}
		
	}
	
	
}
