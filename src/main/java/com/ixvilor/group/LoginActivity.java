/*
 * Collects a name or mail plus a password, then logs in or registers on a background thread and
 * hands the integer result to a Handler on the UI thread. The first press of the register button
 * only switches the form to register mode, swapping the name field for the mail field. A later
 * press of login or register sends the request. The worker thread writes the entered values into
 * the shared account object, requires a session login first, and then calls register or login. A
 * result of 0 saves the user info and, depending on the LoginParam type from the intent, may open
 * another screen before closing.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.model.LoginParam;

/**
 * 登录 / 注册界面（IxvilorApp.showLogin 打开），成功后按 LoginParam 的类型继续
 */
public class LoginActivity extends AutoActivity implements View.OnClickListener {
	private EditText nameEdit;
	private EditText pwdEdit;
	private EditText mailEdit;
	private TextView titleView;
	private boolean registerMode = false;
	private LoginParam loginParam;

	/**
	 * msg.what carries the result code from the request thread: 0 is success, -11004 gets the
	 * name/password message, and any other code is put into the failure text. That includes -11,
	 * which means the session login failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				onLogon();
			} else if (msg.what == -11004) {
				Toast.makeText(LoginActivity.this, R.string.name_psw_error, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, getString(R.string.login_fail, msg.what), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		loginParam = (LoginParam) getIntent().getSerializableExtra("loginParam");
		titleView = (TextView) findViewById(R.id.login_title);
		nameEdit = (EditText) findViewById(R.id.login_name);
		pwdEdit = (EditText) findViewById(R.id.login_pwd);
		mailEdit = (EditText) findViewById(R.id.login_mail);
		mailEdit.setVisibility(View.GONE);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_login_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login_cancel) {
			finish();
		} else if (v.getId() == R.id.btn_register && !registerMode) {
			registerMode = true;
			titleView.setText(R.string.register);
			nameEdit.setVisibility(View.GONE);
			mailEdit.setVisibility(View.VISIBLE);
		} else if (!IxvilorApp.app.isNetWorkAvailable()) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		} else {
			final String name = nameEdit.getText().toString().trim();
			final String mail = mailEdit.getText().toString().trim();
			final String pwd = pwdEdit.getText().toString();
			// In register mode the mail field replaces the name field, so only the mail and the
			// password are required.
			if ((registerMode ? mail : name).length() == 0 || pwd.length() == 0) {
				Toast.makeText(this, R.string.login_no_input, Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread() {
				public void run() {
					UserAccount account = IxvilorApp.app.userInfo.getAccount();
					// When registering, the mail is stored as both the account name and the mail.
					account.setName(registerMode ? mail : name);
					account.setMail(mail);
					account.setPassword(pwd);
					int result = -11;
					if (IxvilorApp.app.netAgent.trySessionLogin()) {
						result = registerMode ? IxvilorApp.app.netAgent.doAccountRegister(account)
								: IxvilorApp.app.netAgent.doAccountLogin(account);
					}
					handler.sendEmptyMessage(result);
				}
			}.start();
		}
	}

	private void onLogon() {
		IxvilorApp.app.saveUserInfo();
		// A missing loginParam counts as TYPE_NONE, so the activity simply closes after saving.
		int type = loginParam == null ? LoginParam.TYPE_NONE : loginParam.getType();
		if (type == LoginParam.TYPE_BUY || type == LoginParam.TYPE_BUY_PRODUCT2) {
			startActivity(new Intent(this, DealActivity.class));
		} else if (type == LoginParam.TYPE_TICKET) {
			startActivity(new Intent(this, MyIxvilorActivity.class));
		}
		finish();
	}
}
