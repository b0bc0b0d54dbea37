/*
 * Runs Sina Weibo's mobile OAuth2 token page in a WebView and watches each page start for the
 * redirect address. When that address appears, loading stops and onRedirect reads the token fields
 * from the URL. In bind mode, the token, an absolute expiry time and the uid go back to the caller
 * as the result. In no-account share mode, a background thread posts the status text, plus a
 * picture if photofile was given, and hands the raw response to shareHandler on the main thread.
 * The progress dialog is dismissed and nulled by whichever of onPageFinished, onRedirect or
 * onDestroy runs first.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.utils.JsonUtil;
import com.ixvilor.group.sinaweibo.HttpManager;
import com.ixvilor.group.sinaweibo.WeiboParameters;

import java.util.Map;

/**
 * 新浪微博 OAuth2 登录（WebView）。授权后跳到回调地址，地址的 # 部分带 access_token、expires_in、uid。
 * 绑定时把它们返回给调用者；未登录分享（noAccountLogon）时直接用新 token 发微博
 */
public class SinaWeiboActivity extends AutoActivity {
	/**
	 * onPageStarted compares each URL against this prefix; the authorize URL below passes the same
	 * address as redirect_uri, so the redirect after login matches it.
	 */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * response_type=token asks for the implicit flow, so the token comes back in the redirect URL
	 * itself instead of through a code exchange.
	 */
	public static final String sinaUrl = "https://api.weibo.com/oauth2/authorize?client_id=YOUR_SINA_CLIENT_ID&response_type=token&display=mobile&redirect_uri=" + REDIRECT_URL;

	private static final int MSG_SHARE = 1;

	/**
	 * Read from the intent: false means return the token to the caller, true means post the share
	 * immediately with the new token.
	 */
	private boolean noAccountLogon;
	private ProgressDialog progress;
	private WebView webView;
	/**
	 * Stays empty unless the caller passes photofile; an empty value selects the text-only
	 * endpoint in onRedirect.
	 */
	private String photoFile = "";
	private String shareString = "";

	/**
	 * Created with no explicit Looper during activity construction, so messages from the share
	 * thread run on the UI thread, where Toast and finish may be called.
	 */
	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MSG_SHARE) {
				return;
			}
			// 新浪出错时返回带 error_code 的 JSON
			Map<String, String> resultMap = JsonUtil.toMap((String) msg.obj);
			// A null map or any error_code key counts as failure; every other response counts as
			// success.
			if (resultMap != null && !resultMap.containsKey("error_code")) {
				Toast.makeText(SinaWeiboActivity.this, R.string.sina_share_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SinaWeiboActivity.this, R.string.sina_share_failed, Toast.LENGTH_SHORT).show();
			}
			// 清掉登录状态，下次分享重新登录
			CookieManager.getInstance().removeAllCookie();
			// RESULT_OK is returned whether the post succeeded or failed; only the Toast tells
			// them apart.
			setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		Intent intent = getIntent();
		noAccountLogon = intent.getBooleanExtra("noAccountLogon", false);
		if (intent.getStringExtra("photofile") != null) {
			photoFile = intent.getStringExtra("photofile");
		}
		if (intent.getStringExtra("shareString") != null) {
			shareString = intent.getStringExtra("shareString");
		}

		// Shown before loading, so a wait message stays up until the first page finishes or the
		// redirect arrives.
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage(getString(R.string.wait_please));
		progress.show();

		webView = (WebView) findViewById(R.id.web);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new SinaWebViewClient());
		// Without a network the activity finishes before loading anything and sets no result, so
		// the caller gets the default canceled result.
		if (IxvilorApp.app.isNetWorkAvailable()) {
			webView.loadUrl(sinaUrl);
		} else {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private class SinaWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView follow links and redirects itself, so each new URL
			// still passes through onPageStarted, where the callback address is caught.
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
			// The redirect page is never really loaded: loading stops as soon as it starts, and
			// its URL goes to onRedirect without calling super.
			if (url.startsWith(REDIRECT_URL)) {
				view.stopLoading();
				onRedirect(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * 回调地址：取出 token。没有 token（用户拒绝或出错）时按取消返回
	 */
	private void onRedirect(String url) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		// Fields are taken from the Bundle that parseUrl builds from the redirect URL; a denied or
		// failed login lacks access_token or expires_in and is handled as a cancel below.
		Bundle values = com.ixvilor.group.mine.utils.Util.parseUrl(url);
		final String accessToken = values.getString("access_token");
		String expiresIn = values.getString("expires_in");
		String uid = values.getString("uid");
		// uid is not checked here; it may be null and is passed on unchanged.
		if (accessToken == null || expiresIn == null) {
			Toast.makeText(this, R.string.again_auth, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Stored globally in both modes before the branch.
		Constants.sina_access_token = accessToken;
		// Bind mode: for example, expires_in "86400" at current time T gives T + 86,400,000 ms,
		// which is returned as the string extra expires_in. A non-numeric value makes
		// Long.parseLong throw.
		if (!noAccountLogon) {
			// expires_in 是秒数，转成到期的绝对时间（毫秒）
			long expires = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			Intent intent = new Intent();
			intent.putExtra("access_token", accessToken);
			intent.putExtra("expires_in", String.valueOf(expires));
			intent.putExtra("uid", uid);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// The network call runs off the main thread. The activity stays open until
			// shareHandler receives the response and finishes it.
			new Thread() {
				public void run() {
					WeiboParameters parameters = new WeiboParameters();
					parameters.add("access_token", accessToken);
					parameters.add("status", shareString);
					String dataString;
					// 有图片时上传图片，否则只发文字
					if (photoFile.length() > 0) {
						// For the upload endpoint, the picture path goes both into the parameters
						// and into openUrl's file argument.
						parameters.add("pic", photoFile);
						dataString = HttpManager.openUrl("https://upload.api.weibo.com/2/statuses/upload.json",
								"POST", parameters, photoFile);
					} else {
						// The text-only post uses the update endpoint with an empty file argument.
						dataString = HttpManager.openUrl("https://api.weibo.com/2/statuses/update.json",
								"POST", parameters, "");
					}
					// Whatever openUrl returned, including an error JSON, is forwarded;
					// shareHandler decides whether the post succeeded.
					Message message = shareHandler.obtainMessage(MSG_SHARE, dataString);
					shareHandler.sendMessage(message);
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回时一并关闭等待绑定结果的 SynchronizeActivity
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Only the first Back press (repeat count 0) closes SynchronizeActivity, when
			// IxvilorApp returns one. The key is still passed to super, so this activity closes as
			// usual.
			Activity synActivity = IxvilorApp.app.getActivity(SynchronizeActivity.class);
			if (synActivity != null)
				synActivity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		// Stops any pending load and clears the cache, including disk files because of true, and
		// the history on exit.
		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.clearHistory();
		}
		super.onDestroy();
	}
}
