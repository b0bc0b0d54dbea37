/*
 * Lets the user choose how much account balance to spend on an order. needbalance and any earlier
 * usebalance come from the intent, the account balance comes from the logged-in user's info, and
 * the edit box is prefilled from them. onConfirm parses the entry and rejects negatives, amounts
 * above the account balance and amounts above the amount due. Otherwise it returns the float as
 * usebalance with RESULT_OK, while the back icon finishes without a result.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.utils.GlobalConstant;

/**
 * 填写本次使用的账户余额。
 * extra "needbalance"（float）是还需支付的金额（总价减优惠券），"usebalance"（float）是当前已填的余额。
 * 确定后返回RESULT_OK和float extra "usebalance"。余额支付的短信验证在下单页第二步进行。
 */
public class UseBalanceActivity extends AutoActivity implements OnClickListener {

	/**
	 * All amounts are floats in yuan; the checks in onConfirm allow 0.001 of slack for float
	 * rounding.
	 */
	private float needBalance;
	private float useBalance;
	private float accountBalance;

	private ImageView backView;
	private TextView accountBalanceView;
	private TextView needBalanceView;
	private EditText useBalanceEdit;
	private Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_balance);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		needBalance = getIntent().getFloatExtra("needbalance", 0);
		useBalance = getIntent().getFloatExtra("usebalance", 0);
		// A missing user, a missing account or a non-numeric balance string all give a balance of
		// 0, which then makes any positive entry fail the balance check.
		try {
			accountBalance = Float.valueOf(IxvilorApp.app.userInfo.getAccount().getBalanceString());
		} catch (Exception e) {
			accountBalance = 0;
		}

		backView = (ImageView) findViewById(R.id.use_balance_back);
		accountBalanceView = (TextView) findViewById(R.id.use_balance_account);
		needBalanceView = (TextView) findViewById(R.id.use_balance_need);
		useBalanceEdit = (EditText) findViewById(R.id.use_balance_edit);
		okButton = (Button) findViewById(R.id.use_balance_ok);

		// Each amount is formatted to two decimals, then passed to removeTailZero before display.
		accountBalanceView.setText(getString(R.string.str_yuan_sign) + IxvilorApp.app.removeTailZero(String.format("%.2f", accountBalance)));
		needBalanceView.setText(getString(R.string.str_yuan_sign) + IxvilorApp.app.removeTailZero(String.format("%.2f", needBalance)));

		// 没填过时，默认用能用的最多余额
		float initBalance = useBalance;
		// Example: account 50, due 30, nothing entered yet (0) gives a prefill of 30; account 20,
		// due 30 gives 20.
		if (initBalance <= 0) {
			initBalance = Math.min(accountBalance, needBalance);
		}
		// A negative account or due value would make min negative, so the prefill is clamped at 0.
		if (initBalance < 0) {
			initBalance = 0;
		}
		useBalanceEdit.setText(IxvilorApp.app.removeTailZero(String.format("%.2f", initBalance)));

		backView.setOnClickListener(this);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.use_balance_back:
			finish();
			break;
		case R.id.use_balance_ok:
			onConfirm();
			break;
		}
	}

	private void showToast(String mess) {
		GlobalConstant gc = new GlobalConstant(this);
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		gc.autoToastLength(mess, toast);
	}

	private void onConfirm() {
		String text = useBalanceEdit.getText().toString().trim();
		float money;
		try {
			money = Float.valueOf(text);
		} catch (Exception e) {
			showToast(getString(R.string.use_balance_input));
			return;
		}
		// Zero is accepted, which means no balance is used.
		if (money < 0) {
			showToast(getString(R.string.use_balance_input));
			return;
		}
		// Example: balance 10.00 and entry 10.005 differ by about 0.005, which is at least 0.001,
		// so the entry is rejected; 10.0005 passes.
		if (money - accountBalance >= 0.001f) {
			showToast(getString(R.string.account_not_enough));
			return;
		}
		// This runs after the account check, so when both limits are exceeded the not-enough
		// message is the one shown.
		if (money - needBalance >= 0.001f) {
			showToast(getString(R.string.use_balance_exceed));
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("usebalance", money);
		setResult(RESULT_OK, intent);
		finish();
	}
}
