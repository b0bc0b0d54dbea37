/*
 * Lets the user pick a city from a list made of a located-city row, four fixed hot cities and the
 * whole city catalogue sorted by code, with a search box and a side letter bar. onCreate builds
 * ciArray in that order, records in alphaIndexer the first list position of each code initial, and
 * makes the letter bar jump to it while briefly showing the letter in a floating overlay.
 * onTextChanged rebuilds ciArray in place: an empty query restores the full layout, and any other
 * query shows only fuzzy-search matches with the adapter in search mode. The location listener
 * stores the located city name and, outside search mode, writes it into list row 1. Tapping a
 * plain city row returns that City as the activity result.
 */
package com.ixvilor.group;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.ixvilor.group.mine.adapter.CityAdapter;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.widget.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 选择城市页面
 */
public class SelectCityActivity extends AutoActivity implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, TextWatcher {
	
	/**
	 * Filled once in onCreate from the full list; onTextChanged does not rebuild it, so positions
	 * always refer to the full layout.
	 */
	private HashMap<String, Integer> alphaIndexer; // 存放存在的汉语拼音首字母和与之对应的列表位置
	private Handler handler; // 延迟隐藏首字母对话框
	private OverlayThread overlayThread; // 隐藏首字母对话框
	private MyLetterListView letterListView; // 自定义控件
	private WindowManager wm;
	private TextView overlay; // 对话框首字母textview
	public GeofenceClient mGeofenceClient;
	private LocationClient mLocationClient;
	public Vibrator mVibrator;

	public List<String> recentDataList = null; // 热门城市数据集
	public List<String> allDataList = null;
	/**
	 * Stays empty until initGpsCityName sets either the stored name or the loading text.
	 */
	public String gpsCityName ="";
	/** 数据集合 */
	private List<String> ciArray = null;
	/** 数据列表 */
	private ListView listCity = null;
	/** 适配器 */
	private CityAdapter cityAdapter = null;
	private EditText edit = null;
	String[] hotCity = null;


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Rows whose view carries a tag are ignored; only untagged rows are looked up as cities.
		if (view.getTag() == null) {
			String city = ciArray.get(position);

			// 判断是否为gps地址
			if (!getResources().getString(R.string.gps_loading).equals(city)) {
				// 获取选定的城市信息
				City cityItem = IxvilorApp.app.xml2City.getCityFromName(city);

				// A name missing from the catalogue falls back to a whole-country city with code
				// "all", shows a toast, and is still returned as the result.
				if (cityItem == null) {
					cityItem = new City();
					cityItem.setCode("all");
					cityItem.setName(getString(R.string.str_whole_country));
					Toast.makeText(this, R.string.no_group, Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent();
				intent.putExtra("city", cityItem);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * 搜索条件改变的时候
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText edit = (EditText) this.findViewById(R.id.select_city_edit);
		String query = edit.getText().toString();
		if (query != null)
			query = query.trim();

		allDataList = new ArrayList<String>();
		// An empty query lists the whole catalogue in its current order, which is the code order
		// set in onCreate.
		if(query.length()==0){
			for(int i=0;i<IxvilorApp.app.xml2City.getSize();i++)
			{
				allDataList.add(IxvilorApp.app.xml2City.getCities().get(i).getName());
			}
		}
		else{
			List<City> fuzzySearchList = new ArrayList<City>();
			List<City> pinyinAllList = IxvilorApp.app.xml2City.fuzzySearch(query);
			if (pinyinAllList.size() > 0){
				fuzzySearchList = pinyinAllList;
			}
			if (fuzzySearchList.size() > 0) {
				for (int i = 0; i < fuzzySearchList.size(); i++) {
					allDataList.add(fuzzySearchList.get(i).getName());
				}
			}
		}
		// ciArray is the same list the adapter was given, so it is cleared and refilled in place.
		ciArray.clear();
		boolean searchMode = (query.length() != 0);
		// Outside search mode the located-city label and name must sit at indexes 0 and 1, because
		// onGetGSPCityName overwrites index 1.
		if (!searchMode) {
			ciArray.add(this.getResources().getString(R.string.gps_city));
			ciArray.add(gpsCityName);
			recentDataList = new ArrayList<String>();
			for (int i = 0; i < hotCity.length; i++) {
				recentDataList.add(hotCity[i]);
			}
			if (recentDataList != null && recentDataList.size() > 0) {
				ciArray.add(this.getResources().getString(R.string.recent_city));
				ciArray.addAll(recentDataList);
			}
			ciArray.add(this.getResources().getString(R.string.all_city));
		}

		// 加载城市列表
		ciArray.addAll(allDataList);
		// 刷新适配器
		cityAdapter.setFlag(searchMode);
		cityAdapter.setList(ciArray);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hotCity = new String[]{getString(R.string.str_beijing), getString(R.string.str_shanghai), getString(R.string.str_guangzhou), getString(R.string.str_shenzhen)};
		// The title feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_city);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		handler = new Handler();
		overlayThread = new OverlayThread();
		// The overlay is added to the window here and removed again in onDestroy.
		initOverlay();
		edit = (EditText) this.findViewById(R.id.select_city_edit);
		edit.addTextChangedListener(this);

		listCity = (ListView) this.findViewById(R.id.city_listview);

		// 获取字母列表对象
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		// 存放存在的汉语拼音首字母和与之对应的列表位置
		alphaIndexer = new HashMap<String, Integer>();

		ciArray = new ArrayList<String>();

		cityAdapter = new CityAdapter(this, ciArray);

		// initGpsCityName has to run before any other rows are appended, so that the located name
		// lands at index 1.
		Baidu();
		initGpsCityName();

		recentDataList = new ArrayList<String>();
		for (int i = 0; i < hotCity.length; i++) {
			recentDataList.add(hotCity[i]);
		}
		if (recentDataList != null && recentDataList.size() > 0) {
			ciArray.add(this.getResources().getString(R.string.recent_city));
			ciArray.addAll(recentDataList);
		}

		// 调用排序方法
		Collections.sort(IxvilorApp.app.xml2City.getCities(), new CityInfoComparator());

		allDataList = new ArrayList<String>();

		for(int i=0;i<IxvilorApp.app.xml2City.getSize();i++)
		{
			allDataList.add(IxvilorApp.app.xml2City.getCities().get(i).getName());
		}
		// 加载全部城市列表
		ciArray.add(this.getResources().getString(R.string.all_city));
		ciArray.addAll(allDataList);

		cityAdapter.setList(ciArray);

		// 显示城市下标
		String allCityTitle = this.getResources().getString(R.string.all_city);
		// pos1 is the first catalogue row after the all-cities header; the hot cities before it
		// are never indexed.
		int pos1 = ciArray.indexOf(allCityTitle) + 1;

		// pos1是全部城市列表的开始位置
		for (int i = pos1; i < ciArray.size(); i++) {
			// An entry is recorded only where a row's initial differs from the previous row's:
			// codes "anshan", "aomen", "beijing" at positions 10, 11 and 12 give A→10 and B→12.
			String currentStr = getAlpha(IxvilorApp.app.xml2City.getCityFromName(ciArray.get(i)).getCode());
			String previewStr = (i - 1) >= pos1 ? getAlpha(IxvilorApp.app.xml2City.getCityFromName(ciArray.get(i - 1)).getCode()) : "";
			if (!previewStr.equals(currentStr)) {
				String name = getAlpha(IxvilorApp.app.xml2City.getCityFromName(ciArray.get(i)).getCode());
				alphaIndexer.put(name, i);
			}
		}

		// 列表点击事件方法
		listCity.setOnItemClickListener(this);
		listCity.setOnItemSelectedListener(this);
		listCity.setDivider(this.getResources().getDrawable(R.drawable.divideback));
		listCity.setAdapter(cityAdapter);

		String cityName = IxvilorApp.app.getCityName();

		// With no current city the title is the selection prompt; otherwise it is the current-city
		// label, a dash and the name.
		String title = cityName == null || cityName.length() == 0 ? this.getResources()
				.getString(R.string.select_city_tip) : this.getResources().getString(
				R.string.cur_city)
				+ "-" + cityName;
		TextView textView = (TextView) this.findViewById(R.id.select_city_title);
		textView.setText(title);

		// 实现右侧自定义View监听
		letterListView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(final String s) {
				int position = 0;
				// "#" always jumps to the top; a letter with no entry leaves the list where it is
				// but still shows the overlay.
				if (s.equals("#")) {
					listCity.setSelection(0);
				} else {
					if (alphaIndexer.get(s) != null) {
						position = alphaIndexer.get(s);
						listCity.setSelection(position);
					}
				}
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Removing the pending hide before posting again keeps the overlay visible for 1.5
				// seconds after the last letter touched.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		});
	}

	/**
	 * 展示GPS当前城市名称
	 */
	void initGpsCityName() {
		if (TextUtils.isEmpty(IxvilorApp.app.userInfo.getGSPCityName())){
			gpsCityName = this.getResources().getString(R.string.gps_loading);
		}else{
			gpsCityName = IxvilorApp.app.userInfo.getGSPCityName();
		}

		ciArray.add(this.getResources().getString(R.string.gps_city));
		ciArray.add(gpsCityName);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 返回短城市名称 如北京
	 */
	public String getSimpleCityName(String cityName) {
		// Names shorter than two characters are returned unchanged; a longer name loses its last
		// character only if that character equals the first character of the city string.
		if (cityName != null && cityName.length() >= 2) {
			String cityString = this.getResources().getString(R.string.city);
			if (cityName.charAt(cityName.length() - 1) == cityString.charAt(0))
				cityName = cityName.substring(0, cityName.length() - 1);
		}
		return cityName;
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			// Posted through the handler, so the overlay is hidden 1.5 seconds after the last
			// letter change.
			overlay.setVisibility(View.GONE);
		}
	}

	// 自定义比较
	class CityInfoComparator implements Comparator<City> {

		@Override
		public int compare(City o1, City o2) {

			// Compares codes ignoring case, so "Beijing" and "beijing" sort as equal.
			return  o1.getCode().compareToIgnoreCase(o2.getCode());
		}
	}

	/**
	 * 显示对话框首字母
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);

		overlay.setVisibility(View.INVISIBLE);
		// Not touchable and not focusable, so touches and focus pass through the overlay to the
		// list beneath.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(overlay, lp);
	}

	/**
	 * 获取首字母，英文字母转为大写，否则直接返回首字符
	 */
	private String getAlpha(String str) {
		String sortKey = "";
		if (str == null) {
			sortKey = "#";
		} else {
			if (str.trim().length() == 0) {
				sortKey = "#";
			} else {
				// Uses the first non-space character: " beijing" gives "B", a non-letter first
				// character is returned as it is, and a null or blank string gives "#".
				char firstChar = str.trim().substring(0, 1).charAt(0);
				Pattern pattern = Pattern.compile("^[A-Za-z]+$");
				if (pattern.matcher(firstChar + "").matches()) {
					sortKey = (firstChar + "").toUpperCase();
				} else {
					sortKey = str.trim().substring(0, 1);
				}
			}
		}
		return sortKey;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The overlay was added directly to the window manager, so it has to be removed here; the
		// listener is unregistered from the shared client.
		wm.removeView(overlay);
		mLocationClient.unRegisterLocationListener(mMyLocationListener2);
	}

	/**
	 * 初始化百度定位
	 */
	void Baidu() {
		// Uses the application's shared location client, registers this screen's listener on it
		// and then starts it.
		mLocationClient = ((IxvilorApp)this.getApplication()).mLocationClient;
		mMyLocationListener2 = new MyLocationListener2();
		mLocationClient.registerLocationListener(mMyLocationListener2);
		mGeofenceClient = new GeofenceClient(getApplicationContext());
		mVibrator =(Vibrator)getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
		((IxvilorApp)getApplication()).InitLocation();
		mLocationClient.start();
	}

	/**
	 * @name : onGetGSPCityName
	 * @description : 获取百度GPS地址的时候
	 */
	public void onGetGSPCityName() {
		//如果数据绑定搜索信息，则不执行城市刷新
		if(!cityAdapter.getFlag())
		{
			// Outside search mode row 1 always holds the located name, so replacing it and
			// notifying the adapter refreshes that row.
			gpsCityName = IxvilorApp.app.userInfo.getGSPCityName();
			ciArray.set(1,gpsCityName);
			cityAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 百度地图的相关
	 */
	MyLocationListener2 mMyLocationListener2;

	public class MyLocationListener2 implements BDLocationListener {

		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);

			// Only GPS and network fixes supply a city; other location types leave the buffer
			// empty and nothing happens.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append(location.getCity());
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append(location.getCity());
			}

			String cityName = sb.toString();
			if (!TextUtils.isEmpty(sb.toString())) {

				// 城市名称不要后缀"市"
				IxvilorApp.app.userInfo.setGSPCityName(cityName.replace("\u5e02", ""));
				onGetGSPCityName();
				mLocationClient.stop();
			}
		}
	}
}
