/*
 * Lets the user edit a share message of at most 140 characters and pass it, with an optional local
 * photo, to a social network. onCreate builds the message from intent extras, an app-wide prefix
 * and the promotion link, and shows the photo. The commit button hands the text and image to the
 * OnekeyShare UI and then closes the screen. The dialog handlers built in getDialogView route to
 * WeChat, Sina, Renren or SMS. Sina and Renren posts run on worker threads and report back through
 * shareHandler, which toasts, closes the progress dialog and finishes; WeChat replies arrive
 * through onResp.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.ixvilor.group.mine.domain.BindInfo;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.utils.JsonUtil;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.widget.BuyProgressDialog;
import com.ixvilor.group.onekeyshare.OnekeyShare;
import com.ixvilor.group.sinaweibo.HttpManager;
import com.ixvilor.group.sinaweibo.WeiboParameters;
import com.ixvilor.group.weixin.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementing IWXAPIEventHandler lets the WeChat SDK deliver its request and response callbacks
 * to onReq and onResp.
 */
public class ShareActivity extends AutoActivity implements IWXAPIEventHandler {

	/**
	 * Caps both the starting text built in onCreate and live typing in setWordSize; the counter
	 * view shows 140 minus the current length.
	 */
	private final int TEXT_MAX = 140;
	private EditText edit = null;
	/**
	 * Values for Message.what sent to shareHandler: SINASHARE and RENRENSHARE carry the server
	 * reply string in obj, while SHAREFAIL is sent when the access token is null or empty.
	 */
	protected static final int SINASHARE = 0;
	protected static final int RENRENSHARE = 1;
	protected static final int SHAREFAIL = 2;
	private GlobalConstant globalConstant = null;
	private Toast toast = null;
	private ImageButton product_list_d;
	private TextView tv_text_number;
	private BuyProgressDialog progressDialog = null;
	/**
	 * Records the elapsed-realtime moment each time showProgressDialog opens a dialog.
	 */
	private long progressStartTick = 0;
	/**
	 * The paths and texts start as empty strings, and later checks compare against "" to mean no
	 * photo, no link or no thumbnail.
	 */
	private String photoFile = "";
	private String title = "";
	private String promotionUrl = "";
	private String photoUrl = "";
	private String shareString = "";
	/**
	 * Cleared when the user removes the photo with the delete button.
	 */
	private boolean weixinShareImg = true;
	private Button shareButton;

	private static enum SENDING_RESULT {
		SENDING_NONE, SENDING_PROCESSING, SENDING_SUCCESS, SENDING_FAILED
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_sina);
		regToWx();
		globalConstant = new GlobalConstant(this);
		toast = new Toast(getApplicationContext());
		product_list_d = (ImageButton) findViewById(R.id.product_list_d);
		tv_text_number = (TextView) findViewById(R.id.tv_number);
		ImageView backLayout = (ImageView) findViewById(R.id.sys_share);
		iv_product = (ImageView) findViewById(R.id.iv_product);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit = (EditText) findViewById(R.id.share_edit);
		setWordSize();
		shareButton = (Button)findViewById(R.id.share_commit);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnekeyshare();
				finish();
			}
		});
		// Extras override the empty defaults; a key missing from the bundle yields null from
		// getString.
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			photoFile = bundle.getString("photoFile");
			shareString = bundle.getString("shareString");
			promotionUrl = bundle.getString("promotionUrl");
			photoUrl = bundle.getString("photoUrl");
		}
		// If the photo file cannot be opened, the temp file is removed and photoFile reset, so
		// every later share step treats the share as text-only.
		if (!photoFile.equals("")) {
			try {
				iv_product.setImageBitmap(BitmapFactory
						.decodeStream(new FileInputStream(photoFile)));
			} catch (FileNotFoundException e) {
				deleteTempFile();
				photoFile = "";
				e.printStackTrace();
			}
		}
		// The message is prefix + shareString + promotionUrl + one space. The prefix is buyPrefix
		// when the caller set isFromBuy, and sharePrefix otherwise; a null prefix is simply left
		// out.
		if (getIntent().getBooleanExtra("isFromBuy", false)) {
			if (IxvilorApp.app.buyPrefix != null) {
				title = IxvilorApp.app.buyPrefix + shareString + promotionUrl
						+ " ";
			} else {
				title = shareString + promotionUrl + " ";
			}
		} else {
			if (IxvilorApp.app.sharePrefix != null) {
				title = IxvilorApp.app.sharePrefix + shareString + promotionUrl
						+ " ";
			} else {
				title = shareString + promotionUrl + " ";
			}
		}
		Logger.s("----\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd------------" + IxvilorApp.app.sharePrefix);
		// Long messages are cut so the link survives. For example, with no sharePrefix and a
		// 20-character URL, a 150-character title keeps its first 120 characters plus the URL,
		// giving exactly 140. The subtracted prefix length is sharePrefix's in both the buy and
		// share cases, and the trailing space is dropped.
		if (title.length() >= TEXT_MAX) {
			int preSize = 0;
			if (IxvilorApp.app.sharePrefix != null
					&& !IxvilorApp.app.sharePrefix.equals("")) {
				preSize = IxvilorApp.app.sharePrefix.length();
			}
			preSize = preSize + promotionUrl.length();
			title = title.substring(0, TEXT_MAX - preSize) + promotionUrl;
			edit.setText(title);
		} else {
			edit.setText(title);
		}
		// Initial remaining-character count, e.g. a 100-character text shows 40.
		tv_text_number.setText(String.valueOf(TEXT_MAX - edit.length()));
		// Removing the photo deletes the temp file and clears both paths. After that, Sina uses
		// the text-only endpoint, Renren omits thumb_url and the WeChat message carries no
		// thumbnail.
		product_list_d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_product.setVisibility(View.GONE);
				product_list_d.setVisibility(View.GONE);
				deleteTempFile();
				photoFile = "";
				photoUrl = "";
				weixinShareImg = false;
			}
		});
	}
	
	/**
	 * ShareSDK is initialised on every call before the OnekeyShare panel is configured. The commit
	 * handler calls finish right after show, so the panel runs against a finishing activity.
	 */
	public void showOnekeyshare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		 oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		// text是分享文本
		oks.setText(edit.getText().toString());
		// imagePath是图片的本地路径
		if(photoFile != null){
			// photoFile is "" rather than null after a removed or unreadable photo, so this still
			// runs with an empty path.
			oks.setImagePath(photoFile);//确保SDcard下面存在此张图片
		}
		
		// 启动分享GUI
		oks.setSilent(true);
		// Silent mode is set before show, so the chosen platform receives the text without an
		// extra editing page.
		oks.show(this);
	}

	/**
	 * Enforces TEXT_MAX while typing. temp keeps the sequence passed to beforeTextChanged, and its
	 * length is tested after the change.
	 */
	private void setWordSize() {
		edit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
					selectionStart = edit.getSelectionStart();
					selectionEnd = edit.getSelectionEnd();
					if (temp.length() > TEXT_MAX) {
						Toast.makeText(ShareActivity.this,
								R.string.edit_content_limit, Toast.LENGTH_SHORT)
								.show();
						// On overflow, deletes from one character before the cursor through the
						// selection end. Typing a 141st character with the cursor at 141 deletes
						// range 140–141, leaving 140.
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart;
						// setText fires this watcher again. The text is now back at 140, so the
						// nested call only refreshes the counter, and the saved cursor is then
						// restored.
						edit.setText(s);
						edit.setSelection(tempSelection);
					}
					tv_text_number.setText(String.valueOf(TEXT_MAX
							- edit.length()));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the toast held in the field when the screen goes to the background.
		if (toast != null)
			toast.cancel();
	}

	/**
	 * Any dialog already open is dismissed first, so progressDialog never refers to more than one
	 * dialog.
	 */
	private void showProgressDialog() {
		closeProgressDialog();
		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(
				ShareActivity.this,
				getResources().getString(R.string.wait_please),
				new Handler());
	}

	/**
	 * Nulling the field after dismiss makes repeated calls from shareHandler and
	 * showProgressDialog do nothing.
	 */
	private void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Removes the file named by photoFile if it exists. Callers reset photoFile afterwards.
	 */
	private void deleteTempFile() {
		Log.d("ixvilor", "deleteTempFile");
		File file = new File(photoFile);
		Log.d("ixvilor", "deleteTempFilephotoFile" + photoFile);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Runs when the user comes back from SynchronizeActivity, which the Sina or Renren handler
	 * starts after setting the matching app flag. If a binding with a non-empty token now exists,
	 * the post starts with a progress dialog. Each flag is cleared either way, so each return
	 * triggers at most one post.
	 */
	@Override
	protected void onRestart() {
		if (IxvilorApp.app.sinaShare) {
			// 新浪
			BindInfo bindInfo = getBindingInfo("sina");
			if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
				showProgressDialog();
				String access_token = bindInfo.getAuthToken();
				sinaShare(access_token);
			}
			IxvilorApp.app.sinaShare = false;
		}
		if (IxvilorApp.app.renrenShare) {
			// 人人
			BindInfo bindInfo = getBindingInfo("renren");
			if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
				showProgressDialog();
				String access_token = bindInfo.getAuthToken();
				renrenShare(access_token);
			}
			IxvilorApp.app.renrenShare = false;
		}
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Minimum value of getWXAppSupportAPI that checkWXVersion accepts before a timeline share.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Width and height in pixels of the square thumbnail attached to WeChat messages.
	 */
	private static final int THUMB_SIZE = 150;
	private IWXAPI weixinApi;
	private ImageView iv_product;

	/**
	 * Creates the WeChat API object and registers the app id. weixinApi must exist before any
	 * install check, version check or sendReq in the dialog handlers.
	 */
	private void regToWx() {
		weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		weixinApi.registerApp("YOUR_WEIXIN_APP_ID");
	}

	/**
	 * Returns true when the installed WeChat reports an API level at or above
	 * TIMELINE_SUPPORTED_VERSION.
	 */
	private boolean checkWXVersion() {
		int wxSdkVersion = weixinApi.getWXAppSupportAPI();
		return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
	}

	/**
	 * Sends a webpage message that links to promotionUrl. For the timeline (isFriendsShare true)
	 * the share text becomes the title. For a chat, a fixed resource string is the title and the
	 * share text is the description. A successful send finishes the activity, a refused send shows
	 * a failure toast, and any exception is only logged.
	 */
	private void weixinShareImg(boolean isFriendsShare) {
		try {
			// 初始化一个WXWebpageObject对象
			WXWebpageObject webpageObject = new WXWebpageObject();
			webpageObject.webpageUrl = promotionUrl;
			//初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpageObject;
			if (isFriendsShare) {
				msg.title = shareString;
			} else {
				msg.description = shareString;
				msg.title = getResources().getString(
						R.string.share_product_for_you);
			}
			// A thumbnail is attached only when the local photo file exists and weixinShareImgUrl
			// is set. The image is read from that file, scaled to THUMB_SIZE square, and the
			// full-size bitmap is recycled.
			if (null != photoFile && !photoFile.equals("")) {
				File file = new File(photoFile);
				if (file.exists()) {
					Logger.s("=====Constants.weixinShareImgUrl========"
							+ Constants.weixinShareImgUrl);
					if (!Constants.weixinShareImgUrl.equals("")) {
						Bitmap bmp = BitmapFactory.decodeFile(photoFile);
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,
								THUMB_SIZE, THUMB_SIZE, true);
						bmp.recycle();
						msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
					}
				}
			}
			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction id is "img" followed by the current time in milliseconds, so each
			// request carries a distinct tag.
			req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			// Chat shares leave the request's scene unset; only the timeline case sets it.
			if (isFriendsShare) {
				// 朋友圈
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			boolean sendReq = weixinApi.sendReq(req);
			if (sendReq) {
				finish();
			} else {
				UIUtil.showToast(R.string.sina_share_failed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefixes the current millisecond time with type, or uses the time alone when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Inflates the share-target layout and wires one handler per row. Each handler first dismisses
	 * dialog if it is showing.
	 */
	private View getDialogView() {

		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.search_dropdown_item, null);
		LinearLayout ll_sina = (LinearLayout) dialogView
				.findViewById(R.id.ll_sina);
		LinearLayout ll_weixin = (LinearLayout) dialogView
				.findViewById(R.id.ll_weixin);
		LinearLayout ll_weixin_friend = (LinearLayout) dialogView
				.findViewById(R.id.ll_weixin_friend);
		LinearLayout ll_renren = (LinearLayout) dialogView
				.findViewById(R.id.ll_renren);
		LinearLayout ll_message = (LinearLayout) dialogView
				.findViewById(R.id.ll_message);

		// A chat share needs only an installed WeChat.
		ll_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!weixinApi.isWXAppInstalled()) {
					UIUtil.showToast(R.string.weixin_no_install);
				} else {
					weixinShareImg(false);
				}
			}
		});
		// A timeline share also needs a WeChat version that passes checkWXVersion.
		ll_weixin_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!weixinApi.isWXAppInstalled()) {
					UIUtil.showToast(R.string.weixin_no_install);
				} else {
					if (!checkWXVersion()) {
						UIUtil.showToast(R.string.weixin_version_fail);
					} else {
						weixinShareImg(true);
					}
				}
			}
		});
		// For a logged-in account, a stored Sina binding is reused while expires_in, read as epoch
		// milliseconds, is later than now. An unparsable value stays 0 and counts as expired,
		// which drops the binding and sends the user to SynchronizeActivity with sinaShare set for
		// onRestart. Without an account, a global token is used if present; otherwise
		// SinaWeiboActivity is started for a result.
		ll_sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (IxvilorApp.app.isAccountLogon()) {
					// 新浪
					BindInfo bindInfo = getBindingInfo("sina");
					if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
						long time = 0;
						try {
							time = Long.parseLong(bindInfo.getExpires_in());
						} catch (Exception e) {
						}
						if (System.currentTimeMillis() < time) {
							showProgressDialog();
							String access_token = bindInfo.getAuthToken();
							sinaShare(access_token);
							// Returning here skips the rebinding redirect below once the post has
							// started.
							return;
						} else {
							IxvilorApp.app.bindList.remove(bindInfo);
						}
					}
					Intent intent = new Intent(ShareActivity.this,
							SynchronizeActivity.class);
					IxvilorApp.app.sinaShare = true;
					intent.putExtra("neverBind", true);
					intent.putExtra("photoUrl", photoUrl);
					intent.putExtra("shareString", edit.getText()
							.toString().trim());
					startActivity(intent);
				} else {
					if (!"".equals(Constants.sina_access_token)) {
						sinaShare(Constants.sina_access_token);
					} else {
						Intent intent = new Intent(ShareActivity.this,
								SinaWeiboActivity.class);
						intent.putExtra("noAccountLogon", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("promotionUrl", promotionUrl);
						intent.putExtra("photofile",
								photoFile);
						intent.putExtra("shareString", edit.getText()
								.toString().trim());
						startActivityForResult(intent, 0);
					}
				}
			}
		});
		// Requires network and a non-blank message before any token lookup. Token handling then
		// mirrors the Sina row, using the renrenShare flag, the neverRenBind extra and
		// RenrenWeibo.
		ll_renren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					Toast.makeText(ShareActivity.this, getString(R.string.no_network),
							Toast.LENGTH_SHORT).show();
				} else if (edit.getText().toString().trim()
						.equals("")) {
					Toast.makeText(ShareActivity.this, getString(R.string.share_empty),
							Toast.LENGTH_SHORT).show();
				} else if (IxvilorApp.app.isAccountLogon()) {
					// 人人
					BindInfo bindInfo = getBindingInfo("renren");
					if (bindInfo != null && !bindInfo.getAuthToken().equals("")) {
						long time = 0;
						try {
							time = Long.parseLong(bindInfo.getExpires_in());
						} catch (Exception e) {
						}
						if (System.currentTimeMillis() < time) {
							showProgressDialog();
							String access_token = bindInfo.getAuthToken();
							renrenShare(access_token);
							return;
						} else {
							WebView webview = new WebView(ShareActivity.this);
							webview.loadUrl("https://login.renren.com/mlogin/auth/swipe");
							IxvilorApp.app.bindList.remove(bindInfo);
						}
					}
					Intent intent = new Intent(ShareActivity.this,
							SynchronizeActivity.class);
					IxvilorApp.app.renrenShare = true;
					intent.putExtra("neverRenBind", true);
					intent.putExtra("photoUrl", photoUrl);
					intent.putExtra("shareString", edit.getText()
							.toString().trim());
					startActivity(intent);
				} else {
					if (!"".equals(Constants.renren_access_token)) {
						renrenShare(Constants.renren_access_token);
					} else {
						Intent intent = new Intent(ShareActivity.this,
								RenrenWeibo.class);
						intent.putExtra("noAccountLogon", true);
						intent.putExtra("photoUrl", photoUrl);
						intent.putExtra("promotionUrl", promotionUrl);
						intent.putExtra("shareString", edit.getText()
								.toString().trim());
						startActivityForResult(intent, 0);
					}
				}
			}
		});
		// Sends the trimmed message text by SMS through IxvilorApp.sendSms.
		ll_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				IxvilorApp.sendSms(ShareActivity.this, edit
						.getText().toString().trim());
			}
		});
		return dialogView;
	}

	private AlertDialog dialog;

	/**
	 * Clears both app-wide flags so that a later ShareActivity's onRestart does not post on this
	 * screen's behalf.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		IxvilorApp.app.sinaShare = false;
		IxvilorApp.app.renrenShare = false;
	}

	/**
	 * Linear search of the app-wide binding list for the first entry whose usersrc matches.
	 * Returns null when the list is null or nothing matches.
	 */
	private BindInfo getBindingInfo(String bindingSource) {
		BindInfo find = null;
		if (IxvilorApp.app.bindList != null) {
			for (int i = 0; i < IxvilorApp.app.bindList.size(); i++) {
				BindInfo tryBindInfo = IxvilorApp.app.bindList.get(i);
				if (tryBindInfo.getUsersrc().equals(bindingSource)) {
					find = tryBindInfo;
					break;
				}
			}
		}
		return find;
	}

	/**
	 * Runs the network call off the main thread. With a photo path it posts to the upload endpoint
	 * and attaches the file; otherwise it posts status text only. The raw reply goes to
	 * shareHandler as SINASHARE, and an empty token sends SHAREFAIL instead.
	 */
	private void sinaShare(final String accessToken) {
		new Thread() {
			public void run() {
				if (accessToken != null && accessToken.length() > 0) {
					String dataString = "";
					WeiboParameters parameters = new WeiboParameters();
					parameters.add("access_token", accessToken);
					parameters.add("status", edit.getText().toString()
							.trim());
					if (!(photoFile == null)
							&& (photoFile.length() > 0)) {
						parameters.add("pic", photoFile);
						dataString = HttpManager.openUrl("https://upload.api.weibo.com/2/statuses/upload.json",
								"POST", parameters, photoFile);
					} else {
						dataString = HttpManager.openUrl(
								"https://api.weibo.com/2/statuses/update.json", "POST", parameters, "");
					}
					Logger.s("------\ufffd\ufffd\ufffd\u02f7\ufffd\ufffd?\ufffd\ufffd\u05b5--" + dataString);
					Message message = shareHandler.obtainMessage();
					message.obj = dataString;
					message.what = SINASHARE;
					shareHandler.sendMessage(message);
				} else {
					Message message = shareHandler.obtainMessage();
					message.what = SHAREFAIL;
					shareHandler.sendMessage(message);
				}
			};
		}.start();
	}

	/**
	 * Builds the Renren publishLink parameters in a TreeMap, so their order is sorted by key. It
	 * signs them, posts them, and forwards the reply to shareHandler as RENRENSHARE, or SHAREFAIL
	 * for an empty token.
	 */
	private void renrenShare(final String accessToken) {
		new Thread() {
			public void run() {
				if (accessToken != null && accessToken.length() > 0) {
					String dataString = "";
					// call_id is the current millisecond time, and v fixes the API version string
					// sent.
					long call_id = System.currentTimeMillis();
					String v = "1.0";
					TreeMap<String, String> map = new TreeMap<String, String>();
					map.put("call_id", String.valueOf(call_id));
					map.put("v", v);
					map.put("title", getResources().getString(
							R.string.ixvilor_newthings));
					if (!promotionUrl.equals("")) {
						map.put("url", promotionUrl);
					} else {
						map.put("url", "http://deals.example/");
					}
					if (!photoUrl.equals("")) {
						map.put("thumb_url", photoUrl);
					}
					map.put("desc", edit.getText().toString().trim());
					map.put("access_token", accessToken);
					// Must run after every other parameter is put, because it signs the map's
					// current contents and then adds sig to it.
					signature(map, IxvilorApp.app.RENREN_SECRET);
					dataString = HttpAgent.postData("https://api.m.renren.com/api/share/publishLink", map);
					Logger.s("------\ufffd\ufffd\ufffd\u02f7\ufffd\ufffd?\ufffd\ufffd\u05b5--" + dataString);
					Message message = shareHandler.obtainMessage();
					message.obj = dataString;
					message.what = RENRENSHARE;
					shareHandler.sendMessage(message);
				} else {
					Message message = shareHandler.obtainMessage();
					message.what = SHAREFAIL;
					shareHandler.sendMessage(message);
				}
			};
		}.start();
	}

	/**
	 * Concatenates key=value for each entry in ascending key order, with no separator between
	 * pairs, cutting each value to its first 50 characters. It appends the secret and hashes the
	 * platform-default bytes with IxvilorApp.md5. For example, {call_id=5, v=1.0} with secret k
	 * hashes "call_id=5v=1.0k". The hash is stored under sig and also returned; a second call
	 * would include the earlier sig.
	 */
	public String signature(TreeMap<String, String> map, String secretKey) {
		StringBuffer sb = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String key = e.getKey();
			String value = e.getValue();
			sb.append(key);
			sb.append("=");
			if (value.length() > 50) {
				value = value.substring(0, 50);
			}
			sb.append(value);
		}
		sb.append(secretKey);
		String sig = IxvilorApp.md5(sb.toString().getBytes());
		map.put("sig", sig);
		return sig;
	}

	/**
	 * Request code 0 is used by both the Sina and Renren login screens; a RESULT_OK from either
	 * closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created on the main thread with the activity, so messages from the worker threads are
	 * handled on the UI thread. Sina counts a parsed reply without error_code as success, and
	 * Renren needs result equal to "1". Every handled code closes the progress dialog and
	 * finishes.
	 */
	Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String dataString = (String) msg.obj;
			Map<String, String> resultMap = JsonUtil.toMap(dataString);
			switch (msg.what) {
			case SINASHARE:
				if (resultMap != null) {
					// A reply without an error code is a success.
					if (TextUtils.isEmpty(resultMap.get("error_code"))) {
						Toast.makeText(
								ShareActivity.this,
								getResources().getString(
										R.string.sina_share_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ShareActivity.this,
								getResources().getString(
										R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							ShareActivity.this,
							getResources().getString(R.string.sina_share_failed),
							Toast.LENGTH_SHORT).show();
				}
				closeProgressDialog();
				finish();
				break;
			case RENRENSHARE:
				if (resultMap != null) {
					if ("1".equals(resultMap.get("result"))) {
						Toast.makeText(
								ShareActivity.this,
								getResources().getString(
										R.string.sina_share_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								ShareActivity.this,
								getResources().getString(
										R.string.sina_share_failed), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							ShareActivity.this,
							getResources().getString(R.string.sina_share_failed),
							Toast.LENGTH_SHORT).show();
				}
				closeProgressDialog();
				finish();
				break;
			case SHAREFAIL:
				Toast.makeText(
						ShareActivity.this,
						getResources().getString(R.string.sina_share_failed), Toast.LENGTH_SHORT)
						.show();
				closeProgressDialog();
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests from WeChat are only logged.
	 */
	@Override
	public void onReq(BaseReq arg0) {
		Logger.s("============================================111111111===========");
	}

	/**
	 * Maps WeChat's error code to success, cancel, denied or unknown text, shows it as a long
	 * toast and finishes the activity.
	 */
	@Override
	public void onResp(BaseResp resp) {
		Logger.s("============================================222222222222===========");
		int result = 0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
		finish();
	}
}
