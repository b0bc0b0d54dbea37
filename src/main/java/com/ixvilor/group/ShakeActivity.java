/*
 * Shake-to-win screen. It first shows the result passed in as the "xmlShake" extra, listens to the
 * accelerometer while that result code is "0" or "1", and on a hard shake vibrates, plays a sound,
 * shows a loading dialog and starts a ShakeThread whose reply comes back to shakeHandler. The
 * shakeEnd flag gates this: a shake clears it, and each outcome of that request sets it again, so
 * sensor events start no new request while one is pending. Each result code leads to one of four
 * display states, and the two final ones, actionStop and actionWillBegin, also stop listening to
 * the sensor.
 */
package com.ixvilor.group;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvilor.group.mine.domain.ShakeResuteInfo;
import com.ixvilor.group.mine.parser.XML2ShakeMobile;
import com.ixvilor.group.mine.thread.ShakeThread;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.PhotoUtils;
import com.ixvilor.group.mine.utils.UIUtil;

public class ShakeActivity extends AutoActivity implements SensorEventListener {

	private SensorManager mSensorManager; // 传感器管理者
	private Vibrator vibrator;// 定义震动的变量

	private ImageView iv_shake_back, iv_product_img;
	private TextView tv_product_info, tv_shake_win_remind,
			tv_shake_win_remind1, tv_shake_win_remind2, tv_shake_result,
			tv_look_near, tv_opt, tv_shake_soc;

	private RelativeLayout fl_opt;

	Dialog progressDialog;
	ShakeResuteInfo shakeResuteInfo;// 摇一摇的结果接收

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

		iv_shake_back = (ImageView) findViewById(R.id.iv_shake_back);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_info = (TextView) findViewById(R.id.tv_product_info);
		tv_shake_win_remind = (TextView) findViewById(R.id.tv_shake_win_remind);
		tv_shake_win_remind1 = (TextView) findViewById(R.id.tv_shake_win_remind1);
		tv_shake_win_remind2 = (TextView) findViewById(R.id.tv_shake_win_remind2);
		tv_shake_result = (TextView) findViewById(R.id.tv_shake_result);
		tv_look_near = (TextView) findViewById(R.id.tv_look_near);
		fl_opt = (RelativeLayout) findViewById(R.id.fl_opt);
		tv_product_info.setVisibility(View.GONE);
		tv_opt = (TextView) findViewById(R.id.tv_opt);
		tv_shake_soc = (TextView) findViewById(R.id.tv_shake_soc);
		tv_shake_soc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_shake_soc.getPaint().setAntiAlias(true);

		shakeResuteInfo = (ShakeResuteInfo) this.getIntent()
				.getSerializableExtra("xmlShake");
		Logger.s("-----ShakeActivity\ufffd\ufffd\ufffd\u0779\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd---" + shakeResuteInfo);
		iv_shake_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With no extra, no state is drawn and ssult stays null, so onResume never registers the
		// listener; codes outside 0 to 4 likewise leave the layout as inflated.
		if (shakeResuteInfo != null) {
			ssult = shakeResuteInfo.getSsult();
			if ("0".equals(ssult)) {// 没有购买机会
				getNothing();
			} else if ("1".equals(ssult)) {// 中奖了
				winSomthing();
			} else if ("2".equals(ssult)) {// 机会消失
				actionStop();
			} else if ("3".equals(ssult)) {// 无参与下次再来
				// Code 3 differs from 2 only by this flag, which makes actionStop show the smile
				// image instead of the cry one.
				shakeResuteInfo.setNoShakeChace(true);
				actionStop();
			} else if ("4".equals(ssult)) {// 启动附近活动
				actionWillBegin();
			}
		}

	}

	/**
	 * True means no shake request is pending; onSensorChanged ignores every event while it is
	 * false.
	 */
	private boolean shakeEnd = true;
	private String ssult;

	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	public void onSensorChanged(SensorEvent event) {
		if (!shakeEnd) {
			return;
		}
		int sensorType = event.sensor.getType();

		// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {

			// Readings are in m/s², so gravity alone (about 9.8) never passes 17 and a phone at
			// rest does not trigger.
			if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
					.abs(values[2]) > 17)) {

				shakeEnd = false;

				int max = (int) Math.max(Math.abs(values[0]),
						Math.abs(values[1]));
				// The cast applies before the integer division, so the level is the largest axis
				// truncated and divided by 10: 25.2 gives 25 and then 2, and any trigger between
				// 17 and 19.99 gives 1.
				max = (int) Math.max(max, Math.abs(values[2])) / 10;

				vibrator.vibrate(500);
				moveAndMove(max);
			}
		}
	}

	/**
	 * Built as a field on the UI thread, so handleMessage runs there and may update views; a null
	 * msg.obj is treated as a timeout.
	 */
	Handler shakeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ShakeThread.MSG_SHAKE:

				XML2ShakeMobile xml2ShakeMobile = (XML2ShakeMobile) msg.obj;
				if (xml2ShakeMobile == null) {
					hideProgressDialog();
					UIUtil.showToast(R.string.downdata_timeout);
					shakeEnd = true;
				} else {
					// Only result "0" carries a shake result; any other value shows the server's
					// resultContent as a toast.
					if ("0".equals(xml2ShakeMobile.result)) {
						// 0 远端服务请求成功
						shakeResuteInfo = xml2ShakeMobile.getShakeResuteInfo();

						if (shakeResuteInfo != null) {
							PhotoUtils.playShakeSound(ShakeActivity.this,
									R.raw.shake_match);
							// This local shadows the field, so onResume keeps using the code that
							// came with the intent extra.
							String ssult = shakeResuteInfo.getSsult();
							if ("0".equals(ssult)) {// 没有购买机会
								getNothing();
							} else if ("1".equals(ssult)) {// 中奖了
								winSomthing();
							} else if ("2".equals(ssult)) {// 机会消失
								actionStop();
							} else if ("3".equals(ssult)) {// 无参与下次再来
								shakeResuteInfo.setNoShakeChace(true);
								actionStop();
							} else if ("4".equals(ssult)) {// 启动附近活动
								actionWillBegin();
							}
						}

						hideProgressDialog();
					} else {
						hideProgressDialog();
						UIUtil.showToast(xml2ShakeMobile.resultContent);
					}
					// The gate reopens for both the success and the failure replies.
					shakeEnd = true;
				}

				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onResume() {
		// Listening resumes only in the "no chance" and "won" states; the other states ended
		// shaking for this screen.
		if ("0".equals(ssult) || "1".equals(ssult)) {
			mSensorManager.registerListener(this,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// A shake still waiting for its answer shows its dialog again.
		if (!shakeEnd) {
			showMoveProgressDialog();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops sensor events in the background; onResume registers again only under its
		// condition.
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	/**
	 * 启动附近活动
	 */
	private void actionWillBegin() {
		// The nearby activity is the final state here, so shakes stop being read.
		mSensorManager.unregisterListener(this);
		PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.VISIBLE);
		tv_shake_soc.setText(R.string.shake_look_action_info);
		tv_opt.setText(R.string.ready_to_look);
		tv_shake_result.setText(shakeResuteInfo.getRdsc());
		iv_product_img.setBackgroundResource(R.drawable.shake_begin);
		tv_look_near.setVisibility(View.VISIBLE);
		tv_opt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startNearActivity();
			}
		});
		tv_shake_soc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					return;
				}
				Intent intent = new Intent(ShakeActivity.this,
						ProductDetailActivity.class);
				// Any failure while building the extras is ignored, and the detail screen still
				// opens without them.
				try {
					Bundle bd = new Bundle();
					bd.putBoolean("fromShake", true);
					bd.putString("url", "http://m.groupbuy.example/yyw");
					intent.putExtras(bd);
				} catch (Exception err) {
				}
				startActivity(intent);

			}
		});
	}

	/**
	 * 没有获取任何摇一摇结果
	 */
	private void getNothing() {
		PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.VISIBLE);
		tv_shake_soc.setText(R.string.shake_cheats);
		// Only an empty description falls back to the stock shake_nothing text.
		if (!"".equals(shakeResuteInfo.getRdsc())) {
			tv_shake_result.setText(shakeResuteInfo.getRdsc());
		} else {
			tv_shake_result.setText(R.string.shake_nothing);
		}
		tv_opt.setVisibility(View.GONE);
		fl_opt.setVisibility(View.VISIBLE);
		iv_product_img.setBackgroundResource(R.drawable.shake_again);
		tv_shake_win_remind.setVisibility(View.GONE);
		tv_shake_win_remind1.setVisibility(View.GONE);
		tv_shake_win_remind2.setVisibility(View.GONE);
		tv_product_info.setVisibility(View.GONE);
		tv_shake_soc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					return;
				}
				Intent intent = new Intent(ShakeActivity.this,
						ProductDetailActivity.class);
				try {
					Bundle bd = new Bundle();
					bd.putBoolean("fromShake", true);
					// Unlike the link in actionWillBegin, this one also passes issocket to the
					// detail screen.
					bd.putBoolean("issocket", true);
					bd.putString("url", "http://m.groupbuy.example/yyw");
					intent.putExtras(bd);
				} catch (Exception err) {
				}

				startActivity(intent);

			}
		});
		fl_opt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the retry area sends a new request with strength 0, without a physical
				// shake.
				moveAndMove(0);
			}
		});
	}

	/**
	 * 摇中了
	 */
	private void winSomthing() {

		// The sensor listener stays registered in this state, so another shake still sends a new
		// request.
		PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_match);
		tv_shake_soc.setVisibility(View.GONE);
		tv_opt.setVisibility(View.GONE);
		tv_shake_result.setText(R.string.shake_win);
		tv_shake_win_remind.setVisibility(View.VISIBLE);
		tv_shake_win_remind1.setVisibility(View.VISIBLE);
		tv_shake_win_remind2.setVisibility(View.VISIBLE);
		fl_opt.setVisibility(View.GONE);
		iv_product_img.setBackgroundResource(R.drawable.shake_yeah);
		tv_product_info.setVisibility(View.VISIBLE);
		tv_product_info.setText(shakeResuteInfo.getNote());

	}

	/**
	 * 摇动停止
	 */
	private void actionStop() {
		mSensorManager.unregisterListener(this);
		PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.GONE);
		tv_shake_win_remind.setVisibility(View.GONE);
		tv_shake_win_remind1.setVisibility(View.GONE);
		tv_shake_win_remind2.setVisibility(View.GONE);
		tv_product_info.setVisibility(View.GONE);
		tv_opt.setText(R.string.ready_to_look);
		tv_opt.setVisibility(View.VISIBLE);
		fl_opt.setVisibility(View.GONE);
		// The server's description is shown as given; the image alone tells codes 2 and 3 apart.
		tv_shake_result.setText(shakeResuteInfo.getRdsc());
		if (shakeResuteInfo.isNoShakeChace()) {
			iv_product_img.setBackgroundResource(R.drawable.shake_smile);
		} else {
			iv_product_img.setBackgroundResource(R.drawable.shake_cry);
		}
		tv_look_near.setVisibility(View.VISIBLE);
		tv_opt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startNearActivity();
			}
		});
	}

	private void startNearActivity() {
		// Sets the app-wide channel index to 4 before opening the nearby list, and finishes so
		// Back does not return to this screen.
		IxvilorApp.app.curChannelIndex = 4;
		Intent intent = new Intent(ShakeActivity.this, NearSortActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 摇动行为
	 * 
	 * @param maxLevel
	 *            摇动力度
	 */
	private void moveAndMove(int maxLevel) {
		// Without a network no request starts, and shakeEnd is reset so that a later shake can try
		// again.
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			shakeEnd = true;
			return;
		}
		PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_sound_male);
		showMoveProgressDialog();

		// The thread posts its reply to shakeHandler as MSG_SHAKE, with the parsed XML2ShakeMobile
		// or null as msg.obj.
		ShakeThread shakeThread = new ShakeThread(this.shakeHandler, maxLevel);

		shakeThread.start();
	}

	private void showMoveProgressDialog() {
		// Reuses the dialog when it exists and is hidden; every other case inflates move_loading
		// into a new dialog.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		} else {
			progressDialog = new Dialog(this, R.style.myDialogTheme);
			View view = this.getLayoutInflater().inflate(R.layout.move_loading,
					null);

			progressDialog.setContentView(view);
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
		// Releases the player that PhotoUtils uses for the shake sounds.
		PhotoUtils.releaseMediaPlay();
		// Closed and cleared on stop, so the next shake builds a fresh dialog.
		hideProgressDialog();
		progressDialog = null;
		super.onStop();
	}
}
