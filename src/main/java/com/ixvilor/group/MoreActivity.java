/*
 * Runs the "more" settings screen and the app's self-update. It shows login state, balance, bound
 * mobile and city, and links to sub-screens. onCreate wires the views and starts a background
 * version check when no version code is cached. onResume re-runs resetLoginData each time the
 * screen returns, so rows that depend on the account follow changes made elsewhere. For updates,
 * UpdateThread posts its result to myHandler and showUpdateDialog calls beforeUpdate before
 * starting HttpThreadFileDownAgent. The listener then drives the notification, and a download
 * whose signatures match the installed package becomes a tap-to-install notification.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.listener.HttpThreadFileDownAgentListener;
import com.ixvilor.group.mine.listener.SelectCityHandler;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.model.UpdateMsg;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpThreadFileDownAgent;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * 更多信息
 */
public class MoreActivity extends AutoActivity implements SelectCityHandler {
	/**
	 * What code for myHandler that re-runs the comparison between installed and newest version
	 * codes and shows or hides the update badge.
	 */
	public static final int CHECK_END = 10;
	/**
	 * The progress dialog and its start time, both read by myHandler, which dismisses the dialog
	 * and nulls it so a later message does not dismiss it twice.
	 */
	private BuyProgressDialog progressDialog = null;
	private long progressStartTick = 0;
	/**
	 * Built in beforeUpdate and reused by the progress and finished notifications, so those
	 * methods assume beforeUpdate has run.
	 */
	private RemoteViews viewUpdate = null;
	private Notification notification = null;
	private PendingIntent pIntent = null;
	/**
	 * Set only when the user accepts the update; the success check and the install intent both
	 * rebuild the APK path from IxvilorVersionRoot plus this name.
	 */
	private String newVersionName = null;
	/**
	 * Time of the last progress notification, used by showNotificationProcess to post at most one
	 * update every 200 ms.
	 */
	private long notifyProcessTime = 0;
	View loginLayout;
	View app_setting;
	View address_list;
	View accountBalanceLayoutView;
	View accountSynchronizeLayoutView;
	CheckBox autoDownloadPiCheckBox;
	TextView accountBalanceTextView;
	TextView logonoffTextView;
	TextView currentCityTextView;
	TextView servicePhoneNO;
	TextView remindTimeTextView;
	TextView ixvilorVersionTextView;
	/**
	 * Menu title for the first option item; onPrepareOptionsMenu recomputes it from the current
	 * login state.
	 */
	private String logonoff;
	private ImageView update;
	RelativeLayout rl_bind_mobile;
	/**
	 * Set by resetLoginData from the account's bind flag and read by bindMobile to choose the page
	 * mode.
	 */
	private boolean isBindMobile;
	RelativeLayout rl_discount;
	TextView tv_bind_mobile;
	TextView tv_bind_info;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Share account names are stored per user, keyed by the account name plus a suffix, and
		// copied into static Constants fields for other screens.
		Constants.renren_account_name = IxvilorApp.app
				.loadWeibo(IxvilorApp.app.userInfo.getAccount().getName()
						+ "renren_account_name");
		Constants.sina_account_name = IxvilorApp.app
				.loadWeibo(IxvilorApp.app.userInfo.getAccount().getName()
						+ "sina_account_name");

		ImageView backLayout = (ImageView) this
				.findViewById(R.id.sys_set_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		logonoffTextView = (TextView) this.findViewById(R.id.account_login);
		currentCityTextView = (TextView) this.findViewById(R.id.city);
		autoDownloadPiCheckBox = (CheckBox) this.findViewById(R.id.checkbox_download);

		servicePhoneNO = (TextView) this.findViewById(R.id.service_phone_no);
		loginLayout = this.findViewById(R.id.login_layout);
		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogonoff();
			}
		});
		update = (ImageView) findViewById(R.id.update_version);

		// A cached "newAppCode" skips the network check; its text must be numeric, because
		// Integer.valueOf throws on anything else. An empty value starts a background check
		// instead.
		if (!IxvilorApp.app.loadSharedString("newAppCode").equals("")) {
			IxvilorApp.app.newAppVerCode = Integer.valueOf(IxvilorApp.app
					.loadSharedString("newAppCode"));
		} else {
			new Thread() {
				public void run() {
					IxvilorApp.app.netAgent.checkUpdateVersion();
				}
			}.start();
		}
		// The badge shows only when the installed code is lower, e.g. installed 5 and newest 6;
		// equal or higher codes hide it.
		if (IxvilorApp.app.appVerCode >= IxvilorApp.app.newAppVerCode) {
			update.setVisibility(View.GONE);
		} else {
			update.setVisibility(View.VISIBLE);
		}

		accountBalanceLayoutView = findViewById(R.id.account_balance_layout);
		accountBalanceTextView = (TextView) findViewById(R.id.account_balance);
		rl_bind_mobile = (RelativeLayout) findViewById(R.id.rl_bind_mobile);
		rl_discount = (RelativeLayout) findViewById(R.id.rl_discount);
		tv_bind_mobile = (TextView) findViewById(R.id.tv_bind_mobile);
		tv_bind_info = (TextView) findViewById(R.id.tv_bind_info);
		rl_bind_mobile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bindMobile();
			}
		});
		rl_discount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Discounts need the network, so the screen shows a toast instead of opening the
				// page when offline.
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					Intent intent = new Intent(MoreActivity.this,
							MyDiscountActivity.class);
					startActivity(intent);
				}
			}
		});
		accountSynchronizeLayoutView = findViewById(R.id.synchronize_layout);

		if (!IxvilorApp.app.isAccountLogon()) {
			this.accountSynchronizeLayoutView.setVisibility(View.GONE);
		} else {
			this.accountSynchronizeLayoutView.setVisibility(View.VISIBLE);
		}

		// Sets the initial title used by onCreateOptionsMenu; a later login or logoff is picked up
		// in onPrepareOptionsMenu.
		if (!IxvilorApp.app.isAccountLogon()) {
			logonoff = this.getResources().getString(R.string.logonoff);
		} else {
			logonoff = this.getResources().getString(R.string.logoff);
		}

		accountSynchronizeLayoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						SynchronizeActivity.class);
				intent.putExtra("syn", true);
				startActivity(intent);
			}
		});

		app_setting = this.findViewById(R.id.app_setting);
		app_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AppSettingActivity.class);
				startActivity(intent);
			}
		});

		address_list = this.findViewById(R.id.address_list);
		address_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AddressListActivity.class);
				startActivity(intent);
			}

		});

		View about_manzu = this.findViewById(R.id.about_ixvilor);
		about_manzu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreActivity.this,
						AboutIxvilorActivity.class);
				startActivity(intent);
			}
		});

		View other_app = this.findViewById(R.id.other_app);
		other_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOtherApp();
			}
		});
	}

	@Override
	public void onResume() {
		// Refreshing before super.onResume means the rows reflect a login or logoff done on
		// another screen when this one returns.
		initData();
		super.onResume();
	}

	protected void bindMobile() {
		Intent intent = new Intent(this, BindMobileActivity.class);
		// The same page opens in both cases; "isupdatePage" is true when a mobile is already
		// bound, so the page changes the number instead of binding one.
		if (isBindMobile) {
			intent.putExtra("isupdatePage", true);
			startActivity(intent);
		} else {
			intent.putExtra("isupdatePage", false);
			startActivity(intent);
		}
	}

	protected void onOtherApp() {
		Intent intent = new Intent(this, AppActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Persists app-wide configuration when the screen goes away, after any city or account
		// changes made here.
		IxvilorApp.app.saveConfig();
	}

	private void onLogonoff() {

		// When logged in, logoff happens only after the user confirms; the neutral button does
		// nothing but close the dialog. When logged out, the login screen opens with TYPE_MORE as
		// its source.
		if (IxvilorApp.app.isAccountLogon()) {
			new AlertDialog.Builder(getDialogContext())
					.setTitle(R.string.logoff)
					.setMessage(R.string.logoff_text)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// plat is checked for null because it may never have been set;
									// doLogoff then clears the local caches and starts the network
									// logoff.
									if (IxviLorConstants.plat != null) {
										IxviLorConstants.plat
												.removeAccount(true);
									}
									doLogoff();

									// Clears the in-memory bind list and its saved copy so the
									// next user does not inherit them.
									IxvilorApp.app.bindList = null;
									IxvilorApp.app.saveBindList("");
									if (IxvilorApp.app.userInfo.getAccount()
											.getAccountType() == UserAccount.ACCOUNT_TYPE_QQ) {
									}
								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).show();
		} else {
			LoginParam loginParam = new LoginParam();
			loginParam.setType(LoginParam.TYPE_MORE);
			IxvilorApp.showLogin(this, loginParam);
		}
	}

	public void onCitySelected() {
		Intent intent = new Intent(this, SelectCityActivity.class);
		// Request code 0 is the only one onActivityResult handles.
		startActivityForResult(intent, 0);
	}

	private void initData() {
		resetLoginData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only request 0 with RESULT_OK, a non-null intent and non-null extras is acted on; every
		// other combination is ignored.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (intent != null) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						City selectCity = (City) bundle
								.getSerializable("city");
						// A city whose name matches the text already displayed is treated as no
						// change.
						if (selectCity != null
								&& !selectCity.getName().equals(
										currentCityTextView.getText())) {
							IxvilorApp.app.selectCity = selectCity;

							// IndexActivity is told about the new city if it is still alive; then
							// every other activity, this one included, is closed, returning the
							// user to the index.
							IndexActivity topActivity = (IndexActivity) IxvilorApp.app
									.getActivity(IndexActivity.class);
							if (topActivity != null) {
								topActivity.onCityChanged();
							}
							IxvilorApp.app
									.closeAllActivityExcept(IndexActivity.class);

						}
					}
				}
				break;

			default:
				break;
			}
		
		default:
			break;
		}
	}

	/**
	 * Kept as a field, but rebuilt on every call to resetLoginData.
	 */
	String userName = "";

	private void resetLoginData() {
		if (IxvilorApp.app.isAccountLogon()) {
			// Ixvilor accounts show their login name. Any other account type shows the bound
			// account's display name.
			if (IxvilorApp.app.userInfo.getAccount().getAccountType() == UserAccount.ACCOUNT_TYPE_IXVILOR) {
				userName = IxvilorApp.app.userInfo.getAccount().getName();
			} else {
				userName = IxvilorApp.app.userInfo.getAccount()
						.getBindAccount().getDisplayName();
			}

			// Names over 20 characters are cut to 18 plus "...", so a 25-character name shows as
			// 21 characters; names of 20 or fewer are left whole.
			if (userName != null && userName.length() > 20) {
				userName = userName.substring(0, 18) + "...";
			}

			String loginString = String.format("%s %s", userName,
					getText(R.string.logined));
			logonoffTextView.setText(loginString);
			accountBalanceLayoutView.setVisibility(View.VISIBLE);
			rl_bind_mobile.setVisibility(View.VISIBLE);
			rl_discount.setVisibility(View.VISIBLE);
			

			// 关联
			if ("1".equals(IxvilorApp.app.userInfo.getAccount().getBindMobile())) {
				Logger.s("---BindMobileNumber---"
						+ IxvilorApp.app.userInfo.getAccount().getBindMobile());
				isBindMobile = true;
				String info = String
						.format(getResources().getString(
								R.string.already_bind_mobile),
								PhotoUtils.replaceNumber(IxvilorApp.app.userInfo.getAccount()
										.getMobile()));
				tv_bind_info.setText(info);
			} else {
				Logger.s("---BindMobileNumber---"
						+ IxvilorApp.app.userInfo.getAccount().getBindMobile());
				isBindMobile = false;
				tv_bind_info.setText(R.string.clickbind_mobile);
			}

			// Balance is the currency sign string followed by the account's own formatted balance
			// text.
			accountBalanceTextView.setText(getString(R.string.str_yuan_sign)
					+ IxvilorApp.app.userInfo.getAccount().getBalanceString());

			accountSynchronizeLayoutView.setVisibility(View.VISIBLE);
			address_list.setVisibility(View.VISIBLE);

		} else {
			logonoffTextView.setText(R.string.logonoff);
			accountBalanceLayoutView.setVisibility(View.GONE);
			rl_bind_mobile.setVisibility(View.GONE);
			rl_discount.setVisibility(View.GONE);
			// Logged out, the two remaining rows get the normal list-item background.
			loginLayout.setBackgroundResource(R.drawable.d_more_normal_list_item);
			app_setting.setBackgroundResource(R.drawable.d_more_normal_list_item);
			accountSynchronizeLayoutView.setVisibility(View.GONE);
			address_list.setVisibility(View.GONE);
		}

	}

	private void doLogoff() {

		// Marks the ticket lists (4 slots) and deal lists (2 slots) as unloaded and drops their
		// cached XML, so the next user's data is fetched fresh; the arrays must have at least
		// these lengths.
		for (int i = 0; i < 4; i++) {
			IxvilorApp.app.isLoadTicket[i] = false;
		}
		IxvilorApp.app.xml2Ticket = null;
		for (int i = 0; i < 2; i++) {
			IxvilorApp.app.isLoadDeal[i] = false;
		}
		IxvilorApp.app.xml2Deal = null;
		IxvilorApp.app.isNeedRefreshMyPhoto = true;

		// The network logoff runs off the main thread; the UI and account reset are then posted to
		// myHandler, which runs on the main thread that created it.
		new Thread() {
			public void run() {
				IxvilorApp.app.netAgent.doAccountLogoff(false);
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						// The account is reset first, so this logoff only marks it offline: its
						// token is gone and nothing is sent again from the main thread.
						IxvilorApp.app.userInfo.getAccount().reset();
						IxvilorApp.app.netAgent.doAccountLogoff(false);
						IxvilorApp.app.saveUserInfo();
						resetLoginData();
					}
				});
			}
		}.start();
	}

	/**
	 * Created during field initialisation on the main thread, so every message runs on the UI
	 * thread. Any message except MSG_CANCEL first dismisses the progress dialog.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BuyProgressDialog.MSG_CANCEL) {
				// A cancel request closes the dialog only once more than 60000 ms have passed
				// since progressStartTick; earlier requests leave it open.
				if (SystemClock.elapsedRealtime() - progressStartTick > 60000) {
					// 超过60秒关闭
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

			} else {
				// 关闭进度条对话框
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// After the activity is destroyed, messages only dismiss the dialog; toasts,
				// dialogs and view changes are skipped.
				if (!isDestroyed()) {
					switch (msg.what) {
					case CHECK_END:
						if (IxvilorApp.app.appVerCode >= IxvilorApp.app.newAppVerCode) {
							update.setVisibility(View.GONE);
						} else {
							update.setVisibility(View.VISIBLE);
						}
						break;
					case UpdateMsg.UPDATE_START:
						Toast.makeText(getBaseContext(),
								getString(R.string.start_down),
								Toast.LENGTH_LONG).show();
						break;

					case UpdateMsg.UPDATE_FAILURE:

						// notiManager is set in beforeUpdate; these failure cases come only from
						// the download listener, which starts after beforeUpdate, so it is not
						// null here.
						notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
						Toast.makeText(
								MoreActivity.this.getBaseContext(),
								getString(R.string.failure_down),
								Toast.LENGTH_LONG).show();
						break;
					case UpdateMsg.UPDATE_CANCEL:

						notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
						Toast.makeText(
								MoreActivity.this.getBaseContext(),
								getString(R.string.cancel_down),
								Toast.LENGTH_LONG).show();
						break;

					case UpdateMsg.UPDATE_FAILURE_NOSDCARD:
						notiManager.cancel(UpdateMsg.UPDATE_NOTIFICATION_ID);
						Toast.makeText(
								MoreActivity.this.getBaseContext(),
								getString(R.string.failure_down_nosdcard),
								Toast.LENGTH_LONG).show();
						break;

					case UpdateMsg.MSG_GET_VERSION_FAILED:
						Toast.makeText(
								MoreActivity.this.getBaseContext(),
								getString(R.string.msg_get_version_failed),
								Toast.LENGTH_LONG).show();
						break;

					case UpdateMsg.MSG_UPDATE_ALREADY:

						Toast.makeText(
								MoreActivity.this.getBaseContext(),
								getString(R.string.msg_update_already),
								Toast.LENGTH_LONG).show();
						break;

					case UpdateMsg.MSG_UPDATE:
						// obj must be the boxed Long that UpdateThread attaches; it is unboxed and
						// passed on as the time saved if the user postpones.
						long curTime = (Long) msg.obj;
						showUpdateDialog(curTime);
						break;
					}

				}
			}

		}
	};

	// 更新界面进度条
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// obj must be an UpdateProcessInfo; the listener sends these with what set to 0, which
			// is not checked.
			UpdateProcessInfo upi = (UpdateProcessInfo) msg.obj;
			showNotificationProcess(upi.totalSize, upi.hasDownSize, upi.id);
		}
	};

	public void showUpdateDialog(final long curTime) {
		// The dialog appears only when IxvilorApp.app.getActivity(IndexActivity.class) finds one;
		// otherwise nothing is shown.
		if (IxvilorApp.app.getActivity(IndexActivity.class) != null) {
			Spanned changeLogSpan = Html.fromHtml(IxvilorApp.app.changeLog);
			String message = String.format(getString(R.string.update_content),
					IxvilorApp.app.newAppVerName, changeLogSpan);
			AlertDialog alert = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(String.format(getString(R.string.update_title),
							IxvilorApp.app.newAppVerName))
					.setMessage(message)
					.setPositiveButton(getString(R.string.update_now),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting clears any stored postpone time; postponing stores
									// one in cancelOperate.
									SharedPreferences sharedPreferences = MoreActivity.this
											.getSharedPreferences("ixvilor", Context.MODE_PRIVATE);
									sharedPreferences.edit().remove(
											"lastUpdateTime").commit();
									// beforeUpdate must run before the download starts, because
									// the progress and finished handlers use the notification and
									// manager it creates.
									beforeUpdate();
									myHandler
											.sendEmptyMessage(UpdateMsg.UPDATE_START);

									// The file name is fixed, so each download writes to the same
									// path under IxvilorVersionRoot.
									newVersionName = "ixvilor_update.apk";
									HttpThreadFileDownAgent httpThreadAgent = new HttpThreadFileDownAgent(
											listener, 0, null,
											IxvilorApp.app.newAppUrl, 
											IxvilorApp.app.IxvilorVersionRoot,
											newVersionName);
									httpThreadAgent.start();
								}
							})
					.setNegativeButton(getString(R.string.update_later),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									cancelOperate((AlertDialog) dialog, curTime);
								}
							}).show();
			// Back is handled as "later", storing the postpone time; only the first press counts,
			// since repeats are filtered out, and returning false leaves the key unconsumed.
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						cancelOperate((AlertDialog) dialog, curTime);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Saves the check time as "lastUpdateTime" in the "ixvilor" preferences, then cancels the
	 * dialog.
	 */
	private void cancelOperate(final AlertDialog dialog, long curTime) {
		SharedPreferences sharedPreferences = getSharedPreferences("ixvilor", MODE_PRIVATE);
		sharedPreferences.edit().putLong("lastUpdateTime", curTime)
				.commit();
		dialog.cancel();
	}

	private NotificationManager notiManager = null;

	/**
	 * Receives progress and completion from HttpThreadFileDownAgent and turns them into
	 * notification updates and myHandler messages.
	 */
	private HttpThreadFileDownAgentListener listener = new HttpThreadFileDownAgentListener() {

		public void doHttpProcess(int totalSize, int hasDownSize, int id,
				Object obj) {
			// Progress always uses notification id 0, matching the cancel in myHandler and
			// showNotificationFinished.
			showNotificationProcess(totalSize, hasDownSize, UpdateMsg.UPDATE_NOTIFICATION_ID);
			// The same progress is also queued to updateHandler, so showNotificationProcess runs
			// twice per report; the 200 ms throttle usually drops the second call unless the
			// download is complete.
			UpdateProcessInfo upi = new UpdateProcessInfo();
			upi.totalSize = totalSize;
			upi.hasDownSize = hasDownSize;
			upi.id = UpdateMsg.UPDATE_NOTIFICATION_ID;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = upi;
			updateHandler.sendMessage(msg);
		}

		public void doHttpFinished(int returnValue, int id, Object obj) {
			// Each outcome other than a verified success becomes a myHandler message delayed 500
			// ms; unlisted result codes are ignored.
			switch (returnValue) {
			case HTTP_RESULT_SUCCESS: // 下载完成
				File apkFile = new File(IxvilorApp.app.IxvilorVersionRoot
						+ File.separator + newVersionName);
				// Only an APK signed with the same certificates as the installed app gets an
				// install notification; otherwise the file is deleted and the failure path runs.
				if (hasSameSignature(apkFile)) {
					showNotificationFinished(UpdateMsg.UPDATE_NOTIFICATION_ID);
				} else {
					if (apkFile.exists()) {
						apkFile.delete();
					}
					myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_FAILURE, 500);
				}
				break;
			case HTTP_RESULT_FAILED: // 下载失败
				myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_FAILURE, 500);
				break;
			case HTTP_RESULT_CANCEL: // 取消下载
				myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_CANCEL, 500);
				break;
			case HTTP_RESULT_NOSDCARD: // 无SD卡
				myHandler.sendEmptyMessageDelayed(UpdateMsg.UPDATE_FAILURE_NOSDCARD, 500);
				break;
			}
		}

		// Deletes only the direct children of the folder; a child folder that still holds files is
		// not removed.
		public void doDeleteAllOriginalFile(File file) {
			if (file.exists()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (f.exists()) { // 判断是否存在
						f.delete();
					}
				}
			}
		}
	};

	/**
	 * Returns false when the archive cannot be parsed, has no signatures, the installed package
	 * reports none, or the package lookup fails.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Comparing as sets ignores order and duplicates, so [A, B] matches [B, A], but [A]
			// does not match [A, B].
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Carries one progress report from the listener to updateHandler.
	 */
	class UpdateProcessInfo {
		public int totalSize;
		public int hasDownSize;
		public int id;
	}

	// 下载完成
	private void showNotificationFinished(int id) {
		RemoteViews viewFinished = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_finish);

		// Zero-pads hour and minute to two digits, e.g. hour 9 and minute 5 give "09:05".
		Date curTime = new Date(IxvilorApp.app.getCurTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		String hourString = "";
		String minuteString = "";
		if (hour < 10) {
			hourString = "0" + hour;
		} else {
			hourString = "" + hour;
		}
		if (minute < 10) {
			minuteString = "0" + minute;
		} else {
			minuteString = "" + minute;
		}

		viewFinished.setTextViewText(R.id.time, "" + hourString + ":"
				+ minuteString);

		// Reuses the notification from beforeUpdate and swaps its layout for the finished one.
		notification.contentView = viewFinished;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Tapping the notification opens the downloaded file as an Android package archive, which
		// hands it to the package installer.
		intent.setDataAndType(Uri.fromFile(new File(
				IxvilorApp.app.IxvilorVersionRoot + File.separator
						+ newVersionName)), "application/vnd.android.package-archive");
		pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Clearing the flags removes FLAG_ONGOING_EVENT, so the finished notification can be
		// dismissed.
		notification.flags = 0;
		notification.contentIntent = pIntent;
		notiManager.notify(id, notification);
	}

	private void beforeUpdate() {
		// Builds the ongoing progress notification whose placeholder PendingIntent wraps an empty
		// Intent; it is posted only when the first progress report arrives.
		notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		viewUpdate = new RemoteViews(getPackageName(),
				R.layout.update_version_notification_process);

		Intent intent = new Intent();
		pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.contentView = viewUpdate;
		notification.contentIntent = pIntent;
		notification.flags = Notification.FLAG_ONGOING_EVENT; // 保持在状态栏
	}

	/**
	 * 状态栏跟新显示下载进度
	 */
	private void showNotificationProcess(int totalSize, int hasDownSize, int id) {
		long curTime = System.currentTimeMillis();
		// Posts when the download is complete or at least 200 ms have passed since the last post,
		// e.g. reports at 0, 50 and 210 ms post at 0 and 210.
		if (totalSize <= hasDownSize || curTime - notifyProcessTime >= 200) {
			notifyProcessTime = curTime;
			if (viewUpdate != null) {
				viewUpdate.setProgressBar(R.id.pb, totalSize, hasDownSize,
						false);
				// Multiplying by 100L keeps the product in long, so sizes above about 21 million
				// bytes do not overflow int; 250 of 1000 gives 25.
				viewUpdate.setTextViewText(
						R.id.progress,
						getString(R.string.down_progress, (hasDownSize * 100L)
								/ totalSize));
			}
			// Skips posting until beforeUpdate has created both objects.
			if (notiManager != null && notification != null) {
				notiManager.notify(id, notification);
			}
		}
	}

	/**
	 * Checks the server version off the main thread and posts one of three results to myHandler
	 * after 500 ms.
	 */
	public class UpdateThread extends Thread {

		public void run() {

			// The time is taken before the network call and sent with every result, though only
			// MSG_UPDATE uses it.
			long curTime = IxvilorApp.app.getCurTime();

			boolean result = IxvilorApp.app.netAgent.checkUpdateVersion();
			if (!result) {
				Message msg = new Message();
				msg.obj = curTime;
				msg.what = UpdateMsg.MSG_GET_VERSION_FAILED;
				myHandler.sendMessageDelayed(msg, 500);
			} else {
				if (IxvilorApp.app.appVerCode >= IxvilorApp.app.newAppVerCode) {
					Message msg = new Message();
					msg.obj = curTime;
					msg.what = UpdateMsg.MSG_UPDATE_ALREADY;
					myHandler.sendMessageDelayed(msg, 500);
				} else {
					Message msg = new Message();
					msg.obj = curTime;
					msg.what = UpdateMsg.MSG_UPDATE;
					myHandler.sendMessageDelayed(msg, 500);
				}
			}

		}
	}

	/**
	 * Item 0 is login or logoff, item 1 the service phone; every item, including unknown ones, is
	 * reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			onLogonoff();
			break;
		case 1:
			// ACTION_DIAL only fills in the dialer with the number; the user still places the
			// call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + IxvilorApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;

		}
		return true;

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// The login item must be added first, because onPrepareOptionsMenu looks it up by position
		// 0.
		menu.add(0, 0, 0, logonoff);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the title and icon follow the current login state.
		MenuItem item = menu.getItem(0);
		if (!IxvilorApp.app.isAccountLogon()) {
			logonoff = this.getResources().getString(R.string.logonoff);
			item.setIcon(R.drawable.reg);

		} else {
			item.setIcon(R.drawable.loginoff);
			logonoff = this.getResources().getString(R.string.logoff);
		}

		item.setTitle(logonoff);
		return super.onPrepareOptionsMenu(menu);

	}

}
