/*
 * Runs a two-step SMS verification that either binds a first mobile number to the signed-in
 * account or replaces the bound number, with the layout and flow chosen by the isupdatePage extra.
 * Click handlers check input and network, then start a ServerThread whose request code selects the
 * network call. The thread parses the XML reply and posts it to the shared MyHandler, which
 * dismisses the progress dialog and shows the result. A successful CHECKAUTHCODE reply chains into
 * the BINDMOBILE or BINDUPDATEMOBILE request, and a successful bind writes the number into the
 * app's account before finishing. A one-minute MyCount timer keeps the resend label disabled until
 * it finishes or is cancelled.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.parser.XMl2MobileBind;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

public class BindMobileActivity extends AutoActivity {
	
	private ImageView iv_bind_back;
	private TextView tv_getcode_info;
	private TextView tv_getcode_again;
	private Button iv_get_authcode;
	private Button bt_update;
	private EditText et_bind_number;
	/**
	 * On the bind page, false means the single input field holds the phone number and true means
	 * it holds the auth code; the update page never sets it, so back handling there falls through
	 * to finish.
	 */
	private boolean isSubmitAuthcode;
	private BuyProgressDialog progressDialog = null;
	/**
	 * Static and replaced on each page creation; every ServerThread posts its result here, so it
	 * must exist before any thread starts.
	 */
	private static MyHandler bindHandler;
	/**
	 * These codes are both the ServerThread operation selector and the Message.what that MyHandler
	 * switches on, so each value must stay distinct.
	 */
	public static final int GETAUTHCODE = 0;
	public static final int CHECKAUTHCODE = 2;
	public static final int BINDMOBILE = 3;
	public static final int BINDUPDATEMOBILE = 4;
	private MyCount myCount;
	/**
	 * In bind mode this is the typed number; in update mode it is set to the account's current
	 * mobile, so the auth code goes to the old number.
	 */
	private String mobileNumber;
	private String authcode;
	private boolean isupdatePage;
	private boolean isfromDeal;
	private EditText et_ever_bind_number;
	private EditText et_now_bind_number;
	private EditText et_now_bind_number_again;
	private EditText et_enter_now_authcode;
	private String newMobileNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why the layout is only
		// chosen afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isupdatePage = getIntent().getBooleanExtra("isupdatePage", false);// 是否修改那个页面
		isfromDeal = getIntent().getBooleanExtra("isfromDeal", false);
		if (!isupdatePage) {
			setContentView(R.layout.bind_mobile_page);// 绑定
			createNoUpdatePage();
		} else {
			setContentView(R.layout.bind_mobile_update_page);// 修改
			createUpdatePage();
		}
	}

	private void createUpdatePage() {
		bindHandler = new MyHandler();
		iv_bind_back = (ImageView) findViewById(R.id.iv_bind_back);// 返回
		iv_bind_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BindMobileActivity.this.finish();
			}
		});
		tv_getcode_again = (TextView) findViewById(R.id.tv_getcode_again);// 再次获取验证码?
		et_ever_bind_number = (EditText) findViewById(R.id.et_ever_bind_number);// 以前绑定好的手机号
		// Shows the current account mobile after passing it through PhotoUtils.replaceNumber, read
		// only from the in-memory account.
		et_ever_bind_number.setText(PhotoUtils.replaceNumber(IxvilorApp.app.userInfo.getAccount().getMobile()));
		et_now_bind_number = (EditText) findViewById(R.id.et_now_bind_number);// 获取当前要绑定的号码
		et_now_bind_number_again = (EditText) findViewById(R.id.et_now_bind_number_again);
		et_enter_now_authcode = (EditText) findViewById(R.id.et_enter_now_authcode);
		bt_update = (Button) findViewById(R.id.bt_update);// 确定 修改按钮
		et_now_bind_number.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_now_bind_number.setCursorVisible(true);
			}
		});
		et_now_bind_number_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_now_bind_number_again.setCursorVisible(true);
			}
		});
		et_enter_now_authcode.setOnClickListener(new  OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_enter_now_authcode.setCursorVisible(true);
			}
		});
		tv_getcode_again.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (!IxvilorApp.app.isNetWorkAvailable()) {
							showToast(R.string.no_network);
							return;
						}
						// The new number and its repeat must match exactly after trimming; the
						// code request is only sent once both checks pass.
						newMobileNumber = et_now_bind_number.getText()
								.toString().trim();
						String newMobileNumber_temp = et_now_bind_number_again
								.getText().toString().trim();
						if (!PhotoUtils.isMobileNO(newMobileNumber)) {
							showToast(R.string.mobilenumerror);
						} else {
							if(newMobileNumber.equals(newMobileNumber_temp)){
								mobileNumber = IxvilorApp.app.userInfo.getAccount()
										.getMobile();
								new ServerThread(GETAUTHCODE).start();
								showToast(R.string.send_auth_remind);
								tv_getcode_again.setEnabled(false);
								countDown();
							}else{
								showToast(R.string.number_two_error);
							}
						}
					}
				});

		bt_update.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						authcode = et_enter_now_authcode.getText().toString().trim();
						// Anything other than exactly six characters is rejected locally, without
						// a network call.
						if (authcode.length() != 6) {
							showToast(R.string.enter_authcode);
						} else {
							if (!IxvilorApp.app.isNetWorkAvailable()) {
								showToast(R.string.no_network);
								return;
							}
							// Verification cancels the countdown and re-enables resend at once, so
							// a failed check lets the user ask for a fresh code straight away.
							tv_getcode_again.setEnabled(true);
							if (myCount != null) {
								myCount.cancel();
								myCount = null;
							}
							tv_getcode_again
									.setText(R.string.get_authcode_again);
							showProgressDialogDialog(getResources().getString(
									R.string.authing));
							// Only the check is sent here; the actual number change is started by
							// MyHandler once the check returns result "0".
							new ServerThread(CHECKAUTHCODE).start();
						}
					}
				});

	}

	private void createNoUpdatePage() {
		bindHandler = new MyHandler();
		iv_bind_back = (ImageView) findViewById(R.id.iv_bind_back);// 返回
		iv_bind_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the back-key handling in onKeyDown: from the auth-code stage it restores
				// the number-entry stage with the earlier number refilled, and only from number
				// entry does it close the screen.
				if (isSubmitAuthcode) {
					tv_getcode_again.setVisibility(View.GONE);
					tv_getcode_info.setText(R.string.bind_remind);
					iv_get_authcode.setText(R.string.get_authcode);
					isSubmitAuthcode = false;
					et_bind_number.setCursorVisible(false);
					et_bind_number.setText(mobileNumber);
					et_bind_number.setHint(R.string.bind_number_hint);
					if (myCount != null) {
						myCount.cancel();
						myCount = null;
					}
				} else
					finish();
			}
		});
		tv_getcode_again = (TextView) findViewById(R.id.tv_getcode_again);// 再次获取验证码
		tv_getcode_info = (TextView) findViewById(R.id.tv_getcode_info);// 绑定手机/验证手机语言提示
		tv_getcode_again.setVisibility(View.GONE);
		tv_getcode_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					showToast(R.string.no_network);
					return;
				}
				// Resends to the stored mobileNumber from the first step, not to whatever is now
				// in the input field, which holds the code by this stage.
				new ServerThread(GETAUTHCODE).start();
				tv_getcode_again.setEnabled(false);
				countDown();
			}
		});

		et_bind_number = (EditText) findViewById(R.id.et_bind_number);// 获取获取绑定的号码
		et_bind_number.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_bind_number.setCursorVisible(true);
			}
		});

		iv_get_authcode = (Button) findViewById(R.id.iv_get_authcode);// 获取验证码//提交绑定号码
		iv_get_authcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// One button drives both stages; isSubmitAuthcode decides whether this click
				// requests a code or submits one.
				if (!isSubmitAuthcode) {
					mobileNumber = et_bind_number.getText().toString().trim();
					if (!PhotoUtils.isMobileNO(mobileNumber)) {
						showToast(R.string.mobilenumerror);
					} else {
						if (!IxvilorApp.app.isNetWorkAvailable()) {
							showToast(R.string.no_network);
							return;
						}
						new ServerThread(GETAUTHCODE).start();
						// linearlayout里面的再次获取验证码和倒计时隐藏和显示改变
						tv_getcode_again.setVisibility(View.VISIBLE);
						tv_getcode_again.setEnabled(false);
						// The bind_mob_succ_info string is expected to contain one format
						// placeholder that receives the number after PhotoUtils.replaceNumber.
						String info = String.format(getResources().getString(
								R.string.bind_mob_succ_info), PhotoUtils
								.replaceNumber(mobileNumber));
						tv_getcode_info.setText(info);
						iv_get_authcode.setText(R.string.submit_authcode);
						isSubmitAuthcode = true;
						et_bind_number.setCursorVisible(false);
						// The same EditText is cleared and re-hinted so it can take the auth code
						// next.
						et_bind_number.setText("");
						et_bind_number.setHint(R.string.enter_authcode);
						countDown();
					}
				} else {
					authcode = et_bind_number.getText().toString().trim();
					if (authcode.length() != 6) {
						showToast(R.string.enter_authcode);
					} else {
						if (!IxvilorApp.app.isNetWorkAvailable()) {
							showToast(R.string.no_network);
							return;
						}
						tv_getcode_again.setEnabled(true);
						if (myCount != null) {
							myCount.cancel();
							myCount = null;
						}
						tv_getcode_again
								.setText(R.string.get_authcode_again);
						showProgressDialogDialog(getResources().getString(
								R.string.authing));
						new ServerThread(CHECKAUTHCODE).start();
					}
				}
			}
		});
	}

	/**
	 * 将byte数组转为XMl2MobileBind对象
	 * 
	 * @param authByte
	 * @return
	 */
	protected XMl2MobileBind byteToXMl2MobileBind(byte[] authByte) {
		// Returns null when the bytes are null or decode to an empty string, which MyHandler
		// reports as a timeout; a parse exception is only printed, so the object is still returned
		// with whatever fields were filled before the failure.
		XMl2MobileBind xMobileBind = null;
		if (authByte != null) {
			// Decodes with the platform default charset.
			String xml = new String(authByte);
			if (xml != null && xml.length() != 0) {
				Logger.s("==\ufffd\ufffd\ufffd\ufffd==>>>>>>>>>>>" + xml);
				xMobileBind = new XMl2MobileBind();
				try {
					// Xml.parse with a String feeds the text to XMl2MobileBind as a SAX
					// ContentHandler, which fills result and resultContent.
					Xml.parse(xml, xMobileBind);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return xMobileBind;
	}

	/**
	 * 绑定手机号码
	 */
	private void bindMobile() {
		// Chooses the final request from the page mode: BINDMOBILE sends mobileNumber,
		// BINDUPDATEMOBILE sends newMobileNumber, both with the verified authcode.
		if (!isupdatePage)
			new ServerThread(BINDMOBILE).start();
		else
			new ServerThread(BINDUPDATEMOBILE).start();
	}

	/**
	 * 调用CountDownTimer倒计时，结束后可再次获取验证码
	 */
	private void countDown() {
		// A running timer is cancelled and the same instance restarted, so repeated requests reset
		// to a full 60 seconds instead of stacking timers.
		if (myCount == null) {
			myCount = new MyCount(60000, 1000);
		} else {
			myCount.cancel();
		}
		myCount.start();
	}

	class MyCount extends CountDownTimer {
		/**
		 * Resource strings are read when the timer is built, which only happens in countDown while
		 * the activity is alive.
		 */
		String message = getResources().getString(R.string.get_authcode_again);
		String countingMessage = getResources().getString(R.string.get_code_ing);

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tv_getcode_again.setText(message);
			tv_getcode_again.setEnabled(true);
			// Clears the activity reference so the next countDown builds a new timer.
			if (myCount != null) {
				myCount.cancel();
				myCount = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Seconds come from integer division, e.g. 59999 ms left gives 59999 / 1000 = 59,
			// shown as the counting text followed by "(59)...".
			tv_getcode_again.setText(countingMessage + "("
					+ millisUntilFinished / 1000 + ")...");
		}

	}

	/**
	 * 获取验证码、获取检验码
	 */
	class ServerThread extends Thread {
		/**
		 * One of the four request codes; any other value makes no call and posts a null result,
		 * which MyHandler ignores via its default case.
		 */
		private int whatOpt;

		public ServerThread(int whatOpt) {
			this.whatOpt = whatOpt;
		}

		@Override
		public void run() {
			// 由请求码进行判断是绑定，还是绑定更新手机号码
			XMl2MobileBind xMl2MobileBind = null;
			// 验证码
			switch (whatOpt) {
			case GETAUTHCODE:
				// The network call runs on this worker thread and reads the activity fields
				// mobileNumber and authcode as they are at that moment.
				byte[] authByte = IxvilorApp.app.netAgent.GetAuthcode(
						mobileNumber, "mobile-bind");
				xMl2MobileBind = byteToXMl2MobileBind(authByte);
				break;
			// 检验码
			case CHECKAUTHCODE:
				// 检验验证码先
				byte[] checkByte = IxvilorApp.app.netAgent.checkAuthcode(
						authcode, "mobile-bind");
				xMl2MobileBind = byteToXMl2MobileBind(checkByte);
				break;
			// 绑定手机
			case BINDMOBILE:
				byte[] bindByte = IxvilorApp.app.netAgent.BindMobile(
						mobileNumber, authcode);
				xMl2MobileBind = byteToXMl2MobileBind(bindByte);
				break;
			// 更新绑定手机
			case BINDUPDATEMOBILE:
				byte[] updateByte = IxvilorApp.app.netAgent.BindUpdateMobile(
						newMobileNumber, authcode);
				xMl2MobileBind = byteToXMl2MobileBind(updateByte);
				break;
			}
			// The result, possibly null, travels as message.obj and the request code as
			// message.what, so all UI updates happen on the handler's thread after a 100 ms delay.
			Message message = bindHandler.obtainMessage();
			message.obj = xMl2MobileBind;
			message.what = whatOpt;
			bindHandler.sendMessageDelayed(message, 100);
		}
	}

	class MyHandler extends Handler {

		public void handleMessage(Message msg) {
			// A null object always means no usable reply and is shown as a timeout message.
			XMl2MobileBind mBind = (XMl2MobileBind) msg.obj;
			switch (msg.what) {
			case GETAUTHCODE:
				if (mBind == null) {
					showToast(R.string.downdata_timeout);
				} else {
					// Code requests only give feedback on failure; result "0" is taken as success
					// and shows nothing.
					if (!"0".equals(mBind.result))
						showToast(mBind.resultContent);
				}
				break;
			case CHECKAUTHCODE:
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog = null;
				}
				if (mBind == null) {
					showToast(R.string.downdata_timeout);
				} else {
					// Success does not finish the screen; it starts the bind request, whose reply
					// comes back as BINDMOBILE or BINDUPDATEMOBILE.
					if ("0".equals(mBind.result)) {
						// 可以再次绑定了
						bindMobile();
					} else {
						if (mBind.resultContent != null
								&& !mBind.resultContent.equals("")) {
							showToast(mBind.resultContent);
						}
					}
				}
				break;
			case BINDMOBILE:// 绑定
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog = null;
				}
				if (mBind == null) {
					showToast(R.string.downdata_timeout);
				} else {
					if ("0".equals(mBind.result)) {
						// The account is only updated when the user confirms the dialog, and
						// RESULT_OK is set for the caller only when the screen was opened with
						// isfromDeal.
						new AlertDialog.Builder(BindMobileActivity.this)
								.setMessage(R.string.bind_success)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												IxvilorApp.app.userInfo
														.getAccount()
														.setBindMobile("1");
												IxvilorApp.app.userInfo
														.getAccount()
														.setMobile(
																mobileNumber);
												if (isfromDeal)
													setResult(RESULT_OK);
												BindMobileActivity.this
														.finish();
											}
										}).show();
					} else {
						showToast(mBind.resultContent);
					}
				}
				break;
			case BINDUPDATEMOBILE:// 绑定更新手机
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					progressDialog = null;
				}
				if (mBind == null) {
					showToast(R.string.downdata_timeout);
				} else {
					if ("0".equals(mBind.result)) {
						showToast(R.string.bind_success);
						// The update path changes the account and finishes at once, with a toast
						// instead of a confirmation dialog and without setting a result.
						IxvilorApp.app.userInfo.getAccount().setBindMobile("1");
						IxvilorApp.app.userInfo.getAccount().setMobile(
								newMobileNumber);
						BindMobileActivity.this.finish();
					} else {
						showToast(mBind.resultContent);
					}
				}
				break;
			default:
				break;
			}
		};
	};

	public void showToast(int id) {
		String mess = getResources().getString(id);
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
	}

	public void showToast(String mess) {
		// A null message is skipped silently, so a failure reply with no resultContent shows no
		// toast.
		if (mess != null) {
			Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
		}
	}

	// 输入验证码时按返回键回到输入手机号的状态
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean noIntecept = false;
		// Only the first key-down of a back press counts, so holding the key does not step back
		// more than once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isSubmitAuthcode) {
				tv_getcode_again.setVisibility(View.GONE);
				tv_getcode_info.setText(R.string.bind_remind);
				iv_get_authcode.setText(R.string.get_authcode);
				isSubmitAuthcode = false;
				et_bind_number.setCursorVisible(false);
				et_bind_number.setText(mobileNumber);
				et_bind_number.setHint(R.string.bind_number_hint);
				if (myCount != null) {
					myCount.cancel();
					myCount = null;
				}
				noIntecept = true;
			}
		}
		// Returning true consumes the back press; otherwise the default handling closes the
		// activity.
		return noIntecept ? noIntecept : super.onKeyDown(keyCode, event);
	}

	private void showProgressDialogDialog(String mess) {
		// At most one dialog exists at a time; handlers dismiss it and set the field back to null
		// so the next check can show a new one.
		if (progressDialog == null) {
			progressDialog = IxvilorApp.showBuyProgressDialog(this, mess,
					bindHandler);
		}
	}
}
