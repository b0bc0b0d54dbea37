/*
 * Signs in to Renren in a WebView and reads the access token from the URL that the sign-in page
 * redirects to. When that redirect starts loading, onPageStarted does one of two things: it
 * returns the token and an absolute expiry time to the caller, or, when the intent set
 * noAccountLogon, it posts a share link built from the passed text, photo and URL on a background
 * thread. After a share the session and cookies are cleared and the screen closes, and onDestroy
 * also wipes the WebView's stored data.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.utils.JsonUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;

import java.util.Map;
import java.util.TreeMap;

public class RenrenWeibo extends AutoActivity{
	/**
	 * Implicit-grant sign-in page: response_type=token makes the server redirect to the code.jsp
	 * page with the token and expires_in in the URL, which onPageStarted watches for.
	 */
	public static final String renrenUrl = "https://login.renren.com/mlogin/auth/auth?client_id=YOUR_RENREN_CLIENT_ID&scope=feed.publishFeed&redirect_uri=https://login.renren.com/mlogin/code.jsp&response_type=token";
	
	private String accessToken;
    private long call_id;
	/**
	 * True when the caller wants an immediate share post instead of the token back; read once from
	 * the intent in onCreate.
	 */
	private boolean noAccountLogon;
	/**
	 * Dismissed and set to null by the first page that finishes loading, so later pages skip it.
	 */
	private ProgressDialog progress;
	private WebView webView;
	private String photoPath ="";
	private String promotionUrl = "";
	private String shareString = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
		Intent intent = getIntent();
		noAccountLogon = intent.getBooleanExtra("noAccountLogon", false);
		
		progress = new ProgressDialog(this);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
        progress.show();
        photoPath =intent.getStringExtra("photoUrl");  
        shareString =intent.getStringExtra("shareString"); 
        promotionUrl =intent.getStringExtra("promotionUrl"); 
        
        webView = (WebView) findViewById(R.id.web);
        webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new RenrenWebViewClient());
        // Without a network the screen closes at once with no result set.
        if (IxvilorApp.app.isNetWorkAvailable()) {
			webView.loadUrl(renrenUrl);
		} else {
			String  mesg =getResources().getString(R.string.no_network); 
			Toast.makeText(this, mesg, Toast.LENGTH_SHORT).show();
			progress.dismiss();
		   finish();
		} 
	}
	
	/**
	 * Called after a share post so that the WebView leaves the account; cookies are removed
	 * separately.
	 */
	public void logout() {
		webView.loadUrl("https://login.renren.com/mlogin/auth/swipe");
	}

	private class RenrenWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
			// Returning false lets the WebView follow every link and redirect itself, so the
			// redirect to code.jsp reaches onPageStarted.
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
	
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
			// Matching when the load starts lets the token be read from the URL and the page load
			// be stopped before code.jsp renders.
			if (url.startsWith("https://login.renren.com/mlogin/code.jsp")) {
				Bundle values = com.ixvilor.group.mine.utils.Util.parseUrl(url);
				view.stopLoading();
				accessToken = values.getString("access_token");
				Constants.renren_access_token = accessToken;
				if (!noAccountLogon && values.getString("expires_in") == null) {
					// A denied sign-in brings no token and no expiry: the caller gets no result.
					finish();
				} else if (!noAccountLogon) {
					String expires_in = values.getString("expires_in");
					// expires_in counts seconds from now and becomes an absolute time in
					// milliseconds, e.g. "3600" at time T gives T + 3,600,000, which is returned
					// as a string.
					long expires = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000;
					Intent intent = new Intent();
					intent.putExtra("access_token", accessToken);  
					intent.putExtra("expires_in", String.valueOf(expires));
					setResult(RESULT_OK, intent);
					finish();
				} else if (accessToken != null) {
					call_id = System.currentTimeMillis();
					String v = "1.0";
                    // TreeMap keeps the parameters in key order, and the whole map goes to
                    // Util.signature with RENREN_SECRET before posting, so every field must be in
                    // place first.
                    TreeMap<String, String> map=new TreeMap<String, String>();
                    map.put("call_id", String.valueOf(call_id));
                    map.put("v", v);
                    map.put("title", getResources().getString(R.string.ixvilor_newthings));
                    // Without a promotion URL a fixed app address is shared instead; the thumbnail
                    // is added only when a photo path was passed.
                    if(!"".equals(promotionUrl)){
                        map.put("url", promotionUrl);                    	
                    }else{
                    map.put("url", "http://app.example/");                    	
                    }
                	if(photoPath!=null&&!photoPath.equals("")){
                      map.put("thumb_url", photoPath);                    		
                	}
                    map.put("desc", shareString);
                    map.put("access_token", accessToken);
                   com.ixvilor.group.mine.utils.Util.signature(map, IxvilorApp.app.RENREN_SECRET);
                   // The post runs off the main thread; its answer is shown, and the screen
                   // closed, back on it.
                   new Thread() {
                   public void run() {
                 String dataString=HttpAgent.postData("https://api.m.renren.com/api/share/publishLink", map);
                 Map<String, String> resultMap=JsonUtil.toMap(dataString);
                
                   runOnUiThread(new Runnable() {
                   public void run() {
                 if(resultMap!=null){
                     // The post counts as shared only when the JSON reply has result equal to "1";
                     // a missing or unparsable reply is reported as a failure.
                     if("1".equals(resultMap.get("result"))){
                    	 Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_success), Toast.LENGTH_SHORT).show();
                    }else{
                    	 Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
                    }
                 }else{
                	 Toast.makeText(RenrenWeibo.this, getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
                 }
                   
					// Whatever the outcome, the Renren session is ended, all WebView cookies are
					// removed and RESULT_OK is returned.
					logout();
					CookieManager cm = CookieManager.getInstance();
					cm.removeAllCookie();
					setResult(RESULT_OK);
					finish();      
                   }
                   });
                   }
                   }.start();
				}
			}
			super.onPageStarted(view, url, favicon);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // On the first Back press, the SynchronizeActivity is closed too if the app has one
	    // registered, and then default handling follows.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	Activity synActivity = IxvilorApp.app.getActivity(SynchronizeActivity.class);
	    	if (synActivity != null)
	    		synActivity.finish();
	    }       
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Clears the WebView's cache, form data, history and SSL choices so nothing from the
		// sign-in is kept.
		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearFormData();
			webView.clearHistory();
			webView.clearMatches();
			webView.clearSslPreferences();
		}
		super.onDestroy();
	}
}
