/*
 * Lets the user pick or type a coupon code and has the server validate it for this order. onCreate
 * shows a loading view and starts GetDiscountListThread. Its result, and the result of each
 * CheckThread that checkCode starts, return to the main thread through handler as
 * MSG_DISCOUNT_LIST or MSG_CHECK. Tapping a listed coupon fills the code box and checks it at
 * once. A result of 0 with a code is returned to the caller, and other results become error
 * toasts. showProgressDialog and handler share progressDialog and progressStartTick.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvilor.group.mine.adapter.DiscountCodeListAdapter;
import com.ixvilor.group.mine.model.CheckDiscountCodeInfo;
import com.ixvilor.group.mine.model.DiscountCodeInfo;
import com.ixvilor.group.mine.parser.XML2CheckDiscountCodeResult;
import com.ixvilor.group.mine.parser.XML2DiscountCodeList;
import com.ixvilor.group.mine.utils.GlobalConstant;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.util.List;

/**
 * 使用优惠券：从我的优惠券中选一张或输入优惠券号，由服务器检查（checkcoupon）后返回。
 * extras："old_discount_code"（DiscountCodeInfo，可为null）、"promotionid"、"dealnum"（int）、"cityname"（String）。
 * 检查通过返回RESULT_OK和Serializable extra "use_discount_code"（DiscountCodeInfo）。
 */
public class UseDiscountCodeActivity extends AutoActivity implements OnClickListener {

	/**
	 * Only one list request is made, with 0 and this size; no further pages are fetched.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * what codes for handler; BuyProgressDialog.MSG_CANCEL also arrives through the same handler.
	 */
	private static final int MSG_DISCOUNT_LIST = 1;
	private static final int MSG_CHECK = 2;

	private int promotionId;
	private int dealNum;
	private String cityName;

	private ImageView backView;
	private EditText codeEdit;
	private Button checkButton;
	private ListView listView;
	private TextView emptyTextView;
	private LinearLayout loadLinearLayout;

	private BuyProgressDialog progressDialog = null;
	/**
	 * elapsedRealtime at the moment the current dialog opened; used for the one-minute cancel
	 * rule.
	 */
	private long progressStartTick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.use_discount_code);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		DiscountCodeInfo oldDiscountCode = (DiscountCodeInfo) intent.getSerializableExtra("old_discount_code");
		promotionId = intent.getIntExtra("promotionid", 0);
		dealNum = intent.getIntExtra("dealnum", 0);
		cityName = intent.getStringExtra("cityname");
		// Set to empty so that CheckDiscountCodeInfo never receives a null city.
		if (cityName == null) {
			cityName = "";
		}

		backView = (ImageView) findViewById(R.id.use_discount_back);
		codeEdit = (EditText) findViewById(R.id.use_discount_code_edit);
		checkButton = (Button) findViewById(R.id.use_discount_code_ok);
		listView = (ListView) findViewById(R.id.use_discount_list);
		emptyTextView = (TextView) findViewById(R.id.use_discount_empty);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);

		// Prefills the previously chosen code, so pressing check again re-validates it.
		if (oldDiscountCode != null && oldDiscountCode.discountCode != null) {
			codeEdit.setText(oldDiscountCode.discountCode);
		}

		backView.setOnClickListener(this);
		checkButton.setOnClickListener(this);

		// 点一张优惠券即用它的号检查
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DiscountCodeInfo info = (DiscountCodeInfo) parent.getAdapter().getItem(position);
				if (info != null && info.discountCode != null) {
					codeEdit.setText(info.discountCode);
					checkCode();
				}
			}
		});

		// The loading view stays until onListLoaded, which hides it whether the request succeeded
		// or failed.
		loadLinearLayout.setVisibility(View.VISIBLE);
		showLoadView();
		new GetDiscountListThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.use_discount_back:
			finish();
			break;
		case R.id.use_discount_code_ok:
			checkCode();
			break;
		}
	}

	private void showToast(String mess) {
		GlobalConstant gc = new GlobalConstant(this);
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		gc.autoToastLength(mess, toast);
	}

	private void checkCode() {
		String code = codeEdit.getText().toString().trim();
		// Blank input and no network are rejected locally, without a dialog or thread.
		if (code.length() == 0) {
			showToast(getString(R.string.discount_code_input));
			return;
		}
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			showToast(getString(R.string.no_network));
			return;
		}
		CheckDiscountCodeInfo info = new CheckDiscountCodeInfo();
		info.cityName = cityName;
		info.discountCode = code;
		info.dealNum = dealNum;
		info.promotionId = promotionId;

		showProgressDialog(getString(R.string.discount_code_checking));
		new CheckThread(info).start();
	}

	private void showProgressDialog(String mess) {
		// Only one dialog exists at a time. A repeated check while it is open keeps the original
		// start tick, but checkCode still starts another CheckThread.
		if (progressDialog == null) {
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = IxvilorApp.showBuyProgressDialog(this, mess, handler);
		}
	}

	private void onCheckFinished(XML2CheckDiscountCodeResult result) {
		// null means no parsed result came back. The network is checked again now to choose
		// between a connection message and a timeout message.
		if (result == null) {
			if (!IxvilorApp.app.isNetWorkAvailable()) {
				showToast(getString(R.string.try_connect));
			} else {
				showToast(getString(R.string.downdata_timeout));
			}
			return;
		}
		// Success needs both result 0 and a returned code; a result of 0 without a code falls
		// through to the generic message with 0.
		if (result.result == 0 && result.discountCode != null) {
			Intent intent = new Intent();
			intent.putExtra("use_discount_code", result.discountCode);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		String errorMsg;
		// Three server codes have their own messages. Any other value is formatted into
		// discount_code_check_fail, e.g. -1.
		switch (result.result) {
		case -10802:
			errorMsg = getString(R.string.discount_code_conflict_product);
			break;
		case -10801:
			errorMsg = getString(R.string.discount_code_conflict_value);
			break;
		case -10800:
			errorMsg = getString(R.string.discount_code_invalid);
			break;
		default:
			errorMsg = String.format(getString(R.string.discount_code_check_fail), result.result);
			break;
		}
		showToast(errorMsg);
	}

	@SuppressWarnings("unchecked")
	private void onListLoaded(XML2DiscountCodeList result) {
		loadLinearLayout.setVisibility(View.GONE);
		hideLoadView();
		List<DiscountCodeInfo> list = null;
		// A non-zero result is treated the same as an empty list.
		if (result != null && result.result == 0) {
			// The cast through List<?> compiles whatever the element type is. The adapter and the
			// click listener read the items as DiscountCodeInfo.
			list = (List<DiscountCodeInfo>) (List<?>) result.getList();
		}
		if (list == null || list.size() == 0) {
			// 取不到列表时仍可输入优惠券号
			emptyTextView.setVisibility(View.VISIBLE);
			return;
		}
		emptyTextView.setVisibility(View.GONE);
		listView.setAdapter(new DiscountCodeListAdapter(this, list));
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A cancel message closes the dialog only after more than 60,000 ms since it opened.
			// For example, at 30 s the dialog stays.
			if (msg.what == BuyProgressDialog.MSG_CANCEL) {
				// 超过一分钟没有结果就关掉等待框
				if (SystemClock.elapsedRealtime() - progressStartTick > 60000L && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}
			// The dialog is cleared before the destroyed check, so a late result never leaves it
			// showing.
			if (msg.what == MSG_CHECK && progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			// Results that arrive after the activity is destroyed are dropped before any view or
			// finish call.
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MSG_DISCOUNT_LIST:
				onListLoaded((XML2DiscountCodeList) msg.obj);
				break;
			case MSG_CHECK:
				onCheckFinished((XML2CheckDiscountCodeResult) msg.obj);
				break;
			}
		}
	};

	class GetDiscountListThread extends Thread {
		@Override
		public void run() {
			// Runs off the main thread; the result, possibly null, is posted unchanged.
			XML2DiscountCodeList result = IxvilorApp.app.netAgent.getDiscountCodeList(0, PAGE_SIZE);
			Message msg = new Message();
			msg.what = MSG_DISCOUNT_LIST;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	class CheckThread extends Thread {
		private CheckDiscountCodeInfo info;

		public CheckThread(CheckDiscountCodeInfo info) {
			this.info = info;
		}

		@Override
		public void run() {
			// Blocking network check off the main thread; a null result reaches onCheckFinished as
			// a failure.
			XML2CheckDiscountCodeResult result = IxvilorApp.app.netAgent.checkDiscountCode(info);
			Message msg = new Message();
			msg.what = MSG_CHECK;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
}
