/*
 * Shows the current city and the picture auto-download flag, and edits the reminder settings. A
 * city change goes out through IxvilorApp.app.doSelectCity with this activity as handler;
 * onCitySelected then opens SelectCityActivity, and its result switches the app city and returns
 * to IndexActivity. For reminders, initInfoWarm first sets isShow from the login state, because
 * the view lookup, listeners, parameter parsing and widget filling all consult it. Stored values
 * flow from getLastSetRemindParams into fields, then into widgets. Each later click or time choice
 * is written at once through RemindDbAdapter.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixvilor.group.mine.db.RemindDbAdapter;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.listener.SelectCityHandler;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Settings screen for the current city, automatic picture download and reminders. It is also the
 * SelectCityHandler passed to IxvilorApp.app.doSelectCity.
 */
public class AppSettingActivity extends AutoActivity implements SelectCityHandler {
	/**
	 * Besides display, its text is compared with a newly picked city so that reselecting the shown
	 * city changes nothing.
	 */
	TextView currentCityTextView;
	CheckBox autoDownloadPiCheckBox;

	//下面是设置提醒功能的实现
	private CheckBox ticketWarm;			//购买提醒的checkbox
	private CheckBox dayGroup;				//天团提醒的checkbox
	private TextView setTimeTextView;		//设置提醒时间的textview

	/**
	 * Parsed from the stored parameters in setParams and used only once, by initWidget, to set the
	 * initial check states.
	 */
	private boolean ticketWarmChecked;
	private boolean dayGroupChecked;

	/**
	 * Reminder time in 24-hour form: loaded from "remind_time", replaced by the picker, and used
	 * as the picker's starting time.
	 */
	private int hourD, minuteD;
	/**
	 * Decides whether ticketWarm is looked up and wired at all; when false it stays null, so every
	 * use of it sits behind this flag or inside its own click listener.
	 */
	private boolean isShow = true;			//标记是否登陆成功

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView adds content, or the
		// framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_setting);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Runs before the other lookups below; it needs the layout set just above.
		initInfoWarm();//消息提醒的布局初始化

		ImageView backLayout = (ImageView) findViewById(R.id.sys_set_back);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Leaves with RESULT_OK and an empty Intent, so the caller gets no extras.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

        currentCityTextView = (TextView) findViewById(R.id.city);
        View changeCityLayout = findViewById(R.id.change_city_layout);
        changeCityLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onChangeCity();
            }
        });

		autoDownloadPiCheckBox=(CheckBox) findViewById(R.id.checkbox_download);
		autoDownloadPiCheckBox.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onSetPicAutoDownload();
            }
        });

		// Runs after both widgets are found, since it writes into them.
		initData();
	}

    private void initData() {
        // With no user info or no city, the text keeps whatever the layout gave it.
        if(IxvilorApp.app.userInfo != null && IxvilorApp.app.userInfo.getCity()!=null) {
        	currentCityTextView.setText(IxvilorApp.app.userInfo.getCity().getName());
		}
        // Mirrors the app-wide flag; clicks write the new state back through onSetPicAutoDownload.
        autoDownloadPiCheckBox.setChecked(IxvilorApp.app.showNetImage);
    }

	private void onChangeCity() {
		IxvilorApp.app.doSelectCity(this);
	}

    private void onSetPicAutoDownload() {
    	IxvilorApp.app.showNetImage = autoDownloadPiCheckBox.isChecked();
    }

	/**
	 * Handler callback; request code 0 is the one onActivityResult handles.
	 */
	public void onCitySelected() {
		Intent intent = new Intent(this, SelectCityActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                // The picker returns its choice as a Serializable City under the
                                // "city" extra.
                                City selectCity = (City)bundle.getSerializable("city");
                                if (selectCity != null && !selectCity.getName().equals(currentCityTextView.getText())) {
                                    // The app-wide city is set first, then IndexActivity is told
                                    // if it is still alive, and finally every other activity, this
                                    // one included, is closed.
                                    IxvilorApp.app.selectCity = selectCity;
                                    IndexActivity indexActivity = (IndexActivity)IxvilorApp.app.getActivity(IndexActivity.class);
                                    if(indexActivity != null) {
                                    	indexActivity.onCityChanged();
                                    }
                                    IxvilorApp.app.closeAllActivityExcept(IndexActivity.class);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

	private void initInfoWarm() {
		// Must come first: isShow, set here, is read by initView, setEvent, setParams and
		// initWidget.
		isShowTicketWarm();//是否显示门票提醒开关
		initView();
		setEvent();

		View setTime = findViewById(R.id.set_time_infowarm);
		setTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Opens at the stored time; the final true selects 24-hour mode.
	            TimePickerDialog timeDialog = new TimePickerDialog(AppSettingActivity.this,
	            		new OnTimeSetListener() {
	    					@Override
	    					public void onTimeSet(TimePicker view, int hourOfDay,
	    							int minute) {
	    						Log.v("ixvilor", hourOfDay + ":" + minute);
	    						hourD = hourOfDay;
	    						minuteD = minute;
	    						String hour = "";
	    						String minutes = "";
	    						// Pads to two digits, e.g. 7 and 5 give "07:05", while 14 and 30
	    						// stay "14:30".
	    						if (hourD < 10) {
	    							hour = "0" + hourD;
	    						} else {
	    							hour += hourD;
	    						}
	    						if (minuteD < 10) {
	    							minutes = "0" + minuteD;
	    						} else {
	    							minutes += minuteD;
	    						}
	    						setTimeTextView.setText(hour + ":" + minutes);
	    						// Called after the text is updated because savePublicRemindSet
	    						// reads the time back from this text view.
	    						savePublicRemindSet();	//保存设置的值去数据库
	    					}
	    				}, hourD, minuteD, true);
	            timeDialog.show();
			}
		});

		// initParams fills the fields that initWidget then shows, so this order is required.
		initParams();
		initWidget();
	}

	private void isShowTicketWarm(){
		if(IxvilorApp.app.isAccountLogon()){
			isShow = true;
			findViewById(R.id.ticket_warm_relative).setVisibility(View.VISIBLE);
			findViewById(R.id.msg_info_in_more).setVisibility(View.VISIBLE);
			findViewById(R.id.set_time_infowarm).setVisibility(View.VISIBLE);
			// Logged-on layout insets by 12 dp and 26 dp; logged-off uses 0 dp and 16 dp,
			// converted to pixels by DipToPixels.
			findViewById(R.id.day_group_warm_tip).setPadding(IxvilorApp.app.ui.DipToPixels(12F), 0, 0, 0);
			findViewById(R.id.day_group_ll).setPadding(0, 0, IxvilorApp.app.ui.DipToPixels(26F), 0);
		}else{
			isShow = false;
			findViewById(R.id.ticket_warm_relative).setVisibility(View.GONE);
			findViewById(R.id.msg_info_in_more).setVisibility(View.GONE);
			findViewById(R.id.set_time_infowarm).setVisibility(View.GONE);
			findViewById(R.id.day_group_warm_tip).setPadding(0, 0, 0, 0);
			findViewById(R.id.day_group_ll).setPadding(0, 0, IxvilorApp.app.ui.DipToPixels(16F), 0);
		}
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		if(isShow){
			ticketWarm = (CheckBox) findViewById(R.id.ticket_warm_checkbox);	//购买门票提醒按钮
		}
		dayGroup = (CheckBox) findViewById(R.id.day_group_checkbox);
		setTimeTextView = (TextView) findViewById(R.id.set_time_text);		//设置提醒时间按钮
	}

	/**
	 * 设置组件事件
	 */
	private void setEvent() {
		if(isShow){
			ticketWarm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					savePersonRemindSet();	//保存设置的值去数据库
				}
			});
		}
		dayGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				savePublicRemindSet();
			}
		});
	}

	/**
	 * 初始化参数，获取当前设置的提醒参数
	 * 参数：是否提醒门票截止购买、是否提醒天团
	 * 提醒时间
	 */
	private void initParams() {
		// Values are strings under "is_ticket_due_remind", "is_daily_buy_remind" and
		// "remind_time".
		HashMap<String, String> remindParams = IxvilorApp.app
				.getLastSetRemindParams();
		setParams(remindParams);
	}

	/**
	 * 根据参数设置显示的组件
	 */
	private void initWidget() {
		if(isShow){
			ticketWarm.setChecked(ticketWarmChecked);
		}
		dayGroup.setChecked(dayGroupChecked);

		String hour = "";
		String minutes = "";
		if (hourD < 10) {
			hour = "0" + hourD;
		} else {
			hour += hourD;
		}
		if (minuteD < 10) {
			minutes = "0" + minuteD;
		} else {
			minutes += minuteD;
		}
		setTimeTextView.setText(hour + ":" + minutes);
	}

	/**
	 * 转换变量的值为可以显示在组件上的数值
	 *
	 * @param remindParams
	 */
	private void setParams(HashMap<String, String> remindParams) {
		if(isShow){
			// parseBoolean yields true only for "true" in any letter case; any other text gives
			// false.
			ticketWarmChecked = Boolean.parseBoolean(remindParams.get(
					"is_ticket_due_remind").toString());
		}
		dayGroupChecked = Boolean.parseBoolean(remindParams.get(
				"is_daily_buy_remind").toString());
		String remindTime = remindParams.get("remind_time")
				.toString();
		// Splits "HH:MM" at the colon, e.g. "08:30" gives hour 8 and minute 30.
		hourD = Integer.parseInt(remindTime.substring(0, remindTime
				.indexOf(":")));
		minuteD = Integer.parseInt(remindTime.substring(remindTime
				.indexOf(":") + 1));
	}

	/**
	 * 公共设置，保存记录去数据库
	 */
	private void savePublicRemindSet() {
		RemindDbAdapter remindDbAdapter = new RemindDbAdapter(this);
		remindDbAdapter.open();

		ContentValues values = new ContentValues();

		// Stored as the text "true" or "false", the form setParams parses back.
		values.put("is_daily_buy_remind", ""
				+ dayGroup.isChecked());
		// The first five characters are "HH:MM", since both writers of this text view pad to two
		// digits.
		String remindTime = setTimeTextView.getText().toString()
				.substring(0, 5);
		values.put("remind_time", remindTime);

		SharedPreferences preferences = getSharedPreferences("ixvilor",
				Activity.MODE_PRIVATE);
		Calendar currentDate = Calendar.getInstance();
		StringBuilder currentDateString = new StringBuilder(10);
		boolean isReminded = false;
		// isReminded is true only when the "isReminded" preference equals today's date string
		// built by RemindDbAdapter.getDate; the adapter gets this flag together with the values.
		if ((preferences.getString("isReminded", "")).equals(RemindDbAdapter
				.getDate(currentDate, currentDateString))) {
			isReminded = true;
		}
		remindDbAdapter.savePublicRemindSet(values, isReminded);

		if (remindDbAdapter != null) {
			remindDbAdapter.close();
		}
	}

	private void savePersonRemindSet(){
		RemindDbAdapter remindDbAdapter = new RemindDbAdapter(this);
		remindDbAdapter.open();

		ContentValues values = new ContentValues();

		// Only reachable from the ticketWarm listener, which is attached only when logged on, so
		// an account is expected here.
		values.put("is_ticket_due_remind", ""
				+ ticketWarm.isChecked());
		// Ties the ticket reminder setting to the logged-on account's user id.
		values.put("user_id", ""
				+ IxvilorApp.app.userInfo.getAccount().getUserId());
		
		SharedPreferences preferences = getSharedPreferences("ixvilor",
				Activity.MODE_PRIVATE);
		Calendar currentDate = Calendar.getInstance();
		StringBuilder currentDateString = new StringBuilder(10);
		boolean isReminded = false;
		if ((preferences.getString("isReminded", "")).equals(RemindDbAdapter
				.getDate(currentDate, currentDateString))) {
			isReminded = true;
		}
		remindDbAdapter.savePersonRemindSet(values, isReminded);
		
		if (remindDbAdapter != null) {
			remindDbAdapter.close();
		}
	}
}
