/*
 * Application object whose single instance is exposed through the static field app and holds
 * process-wide state: user info with city and saved account, current selections, cached parsers,
 * bitmaps and the location client. onCreate sets app first, creates the cache directories, loads
 * city, account and config from SharedPreferences, then creates NetAgent and starts RemindService.
 * Data helpers follow a cache-then-download pattern: load methods parse XML kept in preferences,
 * down methods fetch with downUrl, parse, and store the raw XML only after a successful parse.
 * refreshCompareTime and saveRefreshTimeBy track a two-hour freshness window per URL.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixvilor.group.mine.db.RemindDbAdapter;
import com.ixvilor.group.mine.domain.Address;
import com.ixvilor.group.mine.domain.BindInfo;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.domain.UserAccount;
import com.ixvilor.group.mine.domain.UserInfo;
import com.ixvilor.group.mine.exception.ExceptionHandler;
import com.ixvilor.group.mine.listener.SelectCityHandler;
import com.ixvilor.group.mine.model.IxvilorUrl;
import com.ixvilor.group.mine.model.LoginParam;
import com.ixvilor.group.mine.parser.XML2AppRecommend;
import com.ixvilor.group.mine.parser.XML2Categorie;
import com.ixvilor.group.mine.parser.XML2City;
import com.ixvilor.group.mine.parser.XML2NearBranch;
import com.ixvilor.group.mine.parser.XML2Obj;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.parser.XML2Search;
import com.ixvilor.group.mine.parser.XML2Ticket;
import com.ixvilor.group.mine.parser.XMLGetbind;
import com.ixvilor.group.mine.thread.ApsGetLocation;
import com.ixvilor.group.mine.utils.Distance;
import com.ixvilor.group.mine.utils.http.NetAgent;
import com.ixvilor.group.mine.widget.BuyProgressDialog;
import com.ixvilor.group.route.RouteToRetailerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IxvilorApp extends Application {
	/**
	 * Assigned in onCreate; static helpers such as getBytesFromFile and getTicketStatus read
	 * through it.
	 */
	public static IxvilorApp app;

	// 会话签名用的密钥（与服务端约定）
	public static String SESSION_KEY = "ixvilor-session-key";
	public static String PIC_KEY = "ixvilor-picture-key";

	/**
	 * Shared pool of three worker threads; tasks beyond three wait in its queue.
	 */
	public static ExecutorService threadPool = Executors.newFixedThreadPool(3);

	private static final String PREFS = "ixvilor";
	/**
	 * 2 * 60 * 60 * 1000 = 7200000 ms, the age after which cached XML is fetched again.
	 */
	private static final long REFRESH_INTERVAL = 2 * 60 * 60 * 1000L;
	// AppActivity 用这个地址比对刷新时间
	private static final String URL_APP_RECOMMEND = "http://mp.deals.example/china/coopapps.xml";

	public UserInfo userInfo;
	public NetAgent netAgent;
	public UI ui;
	public List<Activity> listActivity = new ArrayList<Activity>();
	public Thread thread;
	public boolean threadForever = true;
	public boolean isRanMain = false;

	public int appVerType = 1;
	public int appVerCode = 1;
	public String publishName = "ixvilor";
	public int newAppVerCode = 0;
	public String newAppVerName = "";
	public String newAppUrl = "";
	public String changeLog = "";
	/**
	 * svrTime is a server timestamp and localTime the elapsed-realtime tick taken with it;
	 * getCurTime combines them.
	 */
	public long svrTime = 0;
	public long localTime = 0;

	public String IxvilorRoot;
	public String IxvilorCacheRoot;
	public String ManzuoxmlRoot;
	public String IxvilorVersionRoot;
	public String SERVICE_PHONE_NUMBER = "4006001234";
	public String RENREN_SECRET = "";

	public City selectCity;
	public XML2City xml2City;
	public boolean loadCityFlag = false;
	public XML2Categorie xml2Categorie;
	public XML2Product xml2Mobile;
	public XML2NearBranch xml2NearBranch;
	public HashMap<String, XML2Product> xml2ProductMap = new HashMap<String, XML2Product>();
	public XML2AppRecommend xml2AppRecommend;
	/**
	 * Four ticket lists and two deal lists with matching loaded flags; resetAccountInfo replaces
	 * all four arrays with fresh ones.
	 */
	public XML2Ticket[] xml2Ticket = new XML2Ticket[4];
	public XML2Ticket[] xml2Deal = new XML2Ticket[2];
	public boolean[] isLoadTicket = new boolean[4];
	public boolean[] isLoadDeal = new boolean[2];
	public Map<String, XML2Product> topicsCuttotal = new HashMap<String, XML2Product>();
	public List<BindInfo> bindList;
	public List<SimpleProduct> simPros;

	public int curSelected = 0;
	public int curPage = 0;
	public int curChannelIndex = 0;
	public int curCategorieIndex = 0;
	public int curPromotionTypeIndex = 0;
	public int curMovieTicketIndex = 0;
	public int ixvilorTicketIndex = 0;
	public Product curProduct;
	public Address curAddress;
	public Address tempAddress;
	public String curNearShopName;
	public GeoPoint indexMapCurrentGeoPoint;

	public boolean isRefreshData = false;
	public boolean isLoadedSpecialChannelProducts = false;
	public boolean isIndexPage = false;
	public boolean isNeedRefreshMyPhoto = false;
	public boolean showNetImage = true;
	public boolean sinaShare = false;
	public boolean renrenShare = false;
	public String sharePrefix = "";
	public String buyPrefix = "";
	public String spitePoint = ";";

	public Bitmap productDefault;
	public Bitmap bmAppImg;
	public Bitmap bmLoadSmall;

	public LocationClient mLocationClient;
	public TextView mLocationResult;

	// NetAgent 账号登录成功后送来绑定列表（what=3）
	public Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other setup, so code run from the calls below can already reach the
		// instance through the static field.
		app = this;
		ExceptionHandler.getInstance().init(this);
		// 首页列表等按距离显示的地方共用
		Distance.instance().init(this);
		// Bound to the main looper so posts from other threads run on the UI thread; messages
		// other than what 3 are ignored.
		mainHandler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 3) {
					bindList = (List<BindInfo>) msg.obj;
				}
			}
		};
		ui = new UI(getResources().getDisplayMetrics());
		IxvilorRoot = getFilesDir().getAbsolutePath() + "/ixvilor";
		IxvilorCacheRoot = IxvilorRoot + "/cache";
		ManzuoxmlRoot = IxvilorRoot + "/xml";
		IxvilorVersionRoot = IxvilorRoot + "/version";
		// mkdirs also creates the parent IxvilorRoot directory.
		new File(IxvilorCacheRoot).mkdirs();
		new File(ManzuoxmlRoot).mkdirs();
		new File(IxvilorVersionRoot).mkdirs();
		// The three default bitmaps share the same decoded icon object.
		productDefault = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		bmAppImg = productDefault;
		bmLoadSmall = productDefault;
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new MyLocationListener());

		// userInfo must exist before loadUserInfo writes into it, and netAgent is created only
		// after the saved account and config are loaded.
		userInfo = new UserInfo();
		loadUserInfo();
		loadConfig();
		netAgent = new NetAgent(this);
		startService(new Intent(this, RemindService.class));
	}

	/** 屏幕尺寸 */
	public static class UI {
		private DisplayMetrics dm;

		public UI(DisplayMetrics dm) {
			this.dm = dm;
		}

		public int getmScreenWidth() {
			return dm.widthPixels;
		}

		public int getmScreenHeight() {
			return dm.heightPixels;
		}

		public float getDensity() {
			return dm.density;
		}

		public int DipToPixels(float dip) {
			// Adding 0.5 before the int cast rounds to nearest: 3 dip at density 1.5 gives 4.5 +
			// 0.5 = 5 pixels.
			return (int) (dip * dm.density + 0.5f);
		}
	}

	public boolean isNetWorkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isAccountLogon() {
		return netAgent != null && netAgent.isAccountOnline();
	}

	public String getCityCode() {
		return userInfo.getCity() == null ? "" : userInfo.getCity().getCode();
	}

	public String getCityName() {
		return userInfo.getCity() == null ? "" : userInfo.getCity().getName();
	}

	/** 以服务器时间为准的当前时间 */
	public long getCurTime() {
		// Before a server time is known (svrTime 0) the device clock is used. Otherwise, with
		// svrTime 1000000 recorded at elapsed 500, a call at elapsed 2500 returns 1002000.
		if (svrTime == 0) {
			return System.currentTimeMillis();
		}
		return svrTime + SystemClock.elapsedRealtime() - localTime;
	}

	// ---------------- 界面管理 ----------------

	public Activity getActivity(Class<?> cls) {
		// Matches the exact class, not subclasses, and returns the first registered match.
		for (Activity a : listActivity) {
			if (a.getClass() == cls) {
				return a;
			}
		}
		return null;
	}

	public void closeAllActivity() {
		// Iterates over a copy so listActivity can change while activities finish without a
		// ConcurrentModificationException.
		for (Activity a : new ArrayList<Activity>(listActivity)) {
			a.finish();
		}
	}

	public void closeAllActivityExcept(Class<?> cls) {
		for (Activity a : new ArrayList<Activity>(listActivity)) {
			if (a.getClass() != cls) {
				a.finish();
			}
		}
	}

	public void closeActivity(Class<?> cls) {
		Activity a = getActivity(cls);
		if (a != null) {
			a.finish();
		}
	}

	/** 关闭首页之上的所有界面 */
	public void closeChildActivity() {
		closeAllActivityExcept(IndexActivity.class);
	}

	public static BuyProgressDialog showBuyProgressDialog(Context context, String msg, Handler handler) {
		BuyProgressDialog dialog = new BuyProgressDialog(context, msg, handler);
		dialog.show();
		return dialog;
	}

	/** 打开登录界面，登录成功后按 LoginParam 的类型继续 */
	public static void showLogin(Activity activity, LoginParam loginParam) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("loginParam", loginParam);
		activity.startActivity(intent);
	}

	public static void sendSms(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showRetailMap(Context context, long typeCode, int index, ArrayList<ProductRetailerBranch> list) {
		Intent intent = new Intent(context, RetailMapActivity.class);
		intent.putExtra("retail_type", String.valueOf(typeCode));
		intent.putExtra("page_index", String.valueOf(index));
		intent.putExtra("retail_list", list);
		context.startActivity(intent);
	}

	public static void showRetailRoute(Context context, ProductRetailerBranch branch) {
		Intent intent = new Intent(context, RouteToRetailerActivity.class);
		intent.putExtra("retailer", branch);
		context.startActivity(intent);
	}

	// ---------------- 城市 ----------------

	/** 确保城市列表已加载，然后回调 onCitySelected */
	public void doSelectCity(final SelectCityHandler handler) {
		final Handler ui = new Handler(Looper.getMainLooper());
		// With the cities already loaded the callback runs at once on the caller's thread;
		// otherwise it runs on the main thread after the background load.
		if (loadCityFlag && xml2City != null) {
			handler.onCitySelected();
			return;
		}
		new Thread() {
			public void run() {
				String xml = loadSharedString(IxvilorUrl.urlCity);
				// The cached XML is used unless it is empty or stale; a failed download keeps the
				// old cache, and the refresh time is saved only after a successful download.
				if (xml.equals("") || refreshCompareTime(IxvilorUrl.urlCity)) {
					String net = downUrl(IxvilorUrl.urlCity, 1, true);
					if (net != null) {
						xml = net;
						saveSharedString(IxvilorUrl.urlCity, xml);
						saveRefreshTimeBy(IxvilorUrl.urlCity);
					}
				}
				XML2City cities = new XML2City();
				// On a parse failure the previous xml2City and flag stay as they were, yet the
				// callback still runs.
				if (parse(xml, cities)) {
					xml2City = cities;
					loadCityFlag = true;
				}
				ui.post(new Runnable() {
					public void run() {
						handler.onCitySelected();
					}
				});
			}
		}.start();
	}

	public boolean checkUserCity() {
		return userInfo.getCity() != null;
	}

	public void saveUserCity() {
		City city = userInfo.getCity();
		if (city == null) {
			return;
		}
		SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
		e.putString("city_code", city.getCode());
		e.putString("city_name", city.getName());
		// Recent cities are stored as repeated "code,name;" pairs, for example
		// "010,Beijing;021,Shanghai;".
		StringBuilder recent = new StringBuilder();
		for (City c : userInfo.getRecentCity()) {
			recent.append(c.getCode()).append(',').append(c.getName()).append(';');
		}
		e.putString("city_recent", recent.toString());
		e.commit();
	}

	private void loadUserInfo() {
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		String code = sp.getString("city_code", "");
		if (!code.equals("")) {
			City city = new City();
			city.setCode(code);
			city.setName(sp.getString("city_name", ""));
			userInfo.setCity(city);
			selectCity = city;
			String[] recent = sp.getString("city_recent", "").split(";");
			// Entries are replayed from last to first; any piece that does not split into exactly
			// two parts, such as an empty string or a name containing a comma, is skipped.
			for (int i = recent.length - 1; i >= 0; i--) {
				String[] r = recent[i].split(",");
				if (r.length == 2) {
					City c = new City();
					c.setCode(r[0]);
					c.setName(r[1]);
					userInfo.setRecentCity(c);
				}
			}
		}
		UserAccount account = userInfo.getAccount();
		account.setName(sp.getString("account_name", ""));
		account.setPassword(sp.getString("account_pwd", ""));
		// The logoff flag defaults to true and is forced true when no name is saved, so an account
		// without a stored name is never treated as logged on.
		account.setLogoffFlag(sp.getBoolean("account_logoff", true) || account.getName().equals(""));
	}

	/** 保存城市和账号（下次启动自动登录） */
	public void saveUserInfo() {
		saveUserCity();
		UserAccount account = userInfo.getAccount();
		SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
		e.putString("account_name", account.getName() == null ? "" : account.getName());
		e.putString("account_pwd", account.getPassword() == null ? "" : account.getPassword());
		e.putBoolean("account_logoff", account.getLogoffFlag());
		e.commit();
	}

	/** 账号失效：清除保存的账号 */
	public void resetAccountInfo() {
		// Clears the token, bind list and per-account ticket and deal caches; saveUserInfo then
		// writes the logoff flag while keeping the stored name and password as they are.
		userInfo.getAccount().setLogoffFlag(true);
		userInfo.getAccount().setToken("");
		bindList = null;
		xml2Ticket = new XML2Ticket[4];
		xml2Deal = new XML2Ticket[2];
		isLoadTicket = new boolean[4];
		isLoadDeal = new boolean[2];
		saveUserInfo();
	}

	private void loadConfig() {
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		showNetImage = sp.getBoolean("show_net_image", true);
	}

	public void saveConfig() {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("show_net_image", showNetImage).commit();
	}

	/** 释放运行时数据 */
	public void reset() {
		// Drops runtime caches and selections only; user info, account and preference data are
		// untouched.
		isRanMain = false;
		loadCityFlag = false;
		xml2City = null;
		xml2Categorie = null;
		xml2Mobile = null;
		xml2NearBranch = null;
		xml2ProductMap = new HashMap<String, XML2Product>();
		topicsCuttotal.clear();
		simPros = null;
		curProduct = null;
		if (netAgent != null) {
			netAgent.reset();
		}
	}

	public void clearCacheFile() {
		// listFiles returns null when the directory is missing; only entries directly inside the
		// cache directory are deleted.
		File[] files = new File(IxvilorCacheRoot).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	public void clearSinaData() {
		sinaShare = false;
		renrenShare = false;
	}

	public void clearMovieDb() {
		getSharedPreferences("ixvilor_movie", MODE_PRIVATE).edit().clear().commit();
	}

	public void stopImageService() {
		threadForever = false;
	}

	// ---------------- 偏好存储 ----------------

	public String loadSharedString(String key) {
		return getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "");
	}

	public void saveSharedString(String key, String value) {
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** 距上次刷新超过两小时（或从未刷新）时返回 true */
	public boolean refreshCompareTime(String url) {
		// A URL never saved reads as 0 and so counts as stale; isRefreshData forces a refresh
		// regardless of age.
		long last = getSharedPreferences("ixvilor_refresh", MODE_PRIVATE).getLong(url, 0);
		return isRefreshData || System.currentTimeMillis() - last > REFRESH_INTERVAL;
	}

	public void saveRefreshTimeBy(String url) {
		getSharedPreferences("ixvilor_refresh", MODE_PRIVATE).edit().putLong(url, System.currentTimeMillis()).commit();
	}

	public void saveTopicsList(String cityCode, String xml) {
		saveSharedString(cityCode + "_topics_list_xml", xml);
	}

	public String loadNearBranchSortList(String key) {
		return getSharedPreferences("ixvilor_near", MODE_PRIVATE).getString(key, "");
	}

	public void saveNearBranchList(String key, String xml) {
		getSharedPreferences("ixvilor_near", MODE_PRIVATE).edit().putString(key, xml).commit();
	}

	public String loadTicketList(String key) {
		return getSharedPreferences("ixvilor_ticket", MODE_PRIVATE).getString(key, "");
	}

	public void saveTicketList(String key, String xml) {
		getSharedPreferences("ixvilor_ticket", MODE_PRIVATE).edit().putString(key, xml).commit();
	}

	public void saveBindList(String xml) {
		saveSharedString("bind_list", xml);
		// An empty string also clears the in-memory list; a non-empty string is only stored, not
		// parsed into bindList.
		if (xml.equals("")) {
			bindList = null;
		}
	}

	/** 搜索历史：以 spitePoint 分隔，新词在前（SearchActivity 也直接写 manzuosearch） */
	public String loadSearchContent() {
		return getSharedPreferences("manzuosearch", MODE_PRIVATE).getString("search_content", "");
	}

	public void saveSearchContent(String content) {
		// The new term is put in front with spitePoint after it, without removing duplicates or
		// limiting length: saving "b" over "a;" gives "b;a;".
		getSharedPreferences("manzuosearch", MODE_PRIVATE).edit()
				.putString("search_content", content + spitePoint + loadSearchContent()).commit();
	}

	public void clearSearchContent() {
		getSharedPreferences("manzuosearch", MODE_PRIVATE).edit().remove("search_content").commit();
	}

	public String loadWeibo(String key) {
		return getSharedPreferences("ixvilor_weibo", MODE_PRIVATE).getString(key, "");
	}

	public void saveWeibo(String key, String value) {
		getSharedPreferences("ixvilor_weibo", MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public void removeWeibo(String key) {
		getSharedPreferences("ixvilor_weibo", MODE_PRIVATE).edit().remove(key).commit();
	}

	public boolean isWeiboBinding(String src) {
		if (bindList != null) {
			for (BindInfo info : bindList) {
				if (src.equals(info.getUsersrc())) {
					return true;
				}
			}
		}
		return false;
	}

	public HashMap<String, String> getLastSetRemindParams() {
		return new RemindDbAdapter(this).getLastSetRemindParams();
	}

	// ---------------- 下载 ----------------

	public String getUrlRecommondList() {
		return String.format(IxvilorUrl.urlRecommondList, getCityCode());
	}

	public String getDailyMessageUrl(String city) {
		return String.format(IxvilorUrl.urlDailyMsg, city);
	}

	public XML2Product loadMobileList(String city) {
		XML2Product list = new XML2Product();
		return parse(loadSharedString(city + "_mobile_list_xml"), list) ? list : null;
	}

	public XML2Product downMobileList(String city) {
		String xml = downUrl(String.format(IxvilorUrl.urlMobileList, city), 1, true);
		XML2Product list = new XML2Product();
		if (!parse(xml, list)) {
			return null;
		}
		saveSharedString(city + "_mobile_list_xml", xml);
		return list;
	}

	public XML2Search downSearchList(String city, int offset, int count, String kw, int sortType, String lat, String lon) {
		int uid = userInfo.getAccount().getUserId();
		// Only city and keyword are URL-encoded; the other values are formatted in as given.
		String url = String.format(IxvilorUrl.urlSearch, uid, encode(city), offset, count, encode(kw), sortType, lat, lon);
		XML2Search search = new XML2Search();
		return parse(downUrl(url, 1, true), search) ? search : null;
	}

	public XML2Search downSearchHotList() {
		XML2Search search = new XML2Search();
		return parse(downUrl(String.format(IxvilorUrl.urlSearchHot, getCityCode()), 1, true), search) ? search : null;
	}

	public XML2Search downSearchMindList(String pre) {
		XML2Search search = new XML2Search();
		return parse(downUrl(String.format(IxvilorUrl.urlSearchmind, encode(pre)), 1, true), search) ? search : null;
	}

	/** 专题商品列表：按页下载，第一页存入缓存 */
	public XML2Product downTopicsProductList(String url, String page) {
		// Page N of "list.xml" becomes "list_N.xml"; every ".xml" in the URL is replaced this way.
		String xml = downUrl(url.replace(".xml", "_" + page + ".xml"), 1, true);
		XML2Product list = new XML2Product();
		if (!parse(xml, list)) {
			return null;
		}
		// Only page "1" is cached and time-stamped. With 20 products on page 1 and 20 on page 2,
		// the page-2 call returns 40, and topicsCuttotal keeps that running list.
		if (page.equals("1")) {
			getSharedPreferences("ixvilor_topics", MODE_PRIVATE).edit().putString(url, xml).commit();
			saveRefreshTimeBy(url);
		} else if (topicsCuttotal.get(url) != null) {
			// 后面的页接在已下载的商品后面（列表和地图模式都按累计的序号翻）
			list.getProducts().addAll(0, topicsCuttotal.get(url).getProducts());
		}
		topicsCuttotal.put(url, list);
		return list;
	}

	public XML2Product loadTopicsProductList(String url) {
		XML2Product list = new XML2Product();
		return parse(getSharedPreferences("ixvilor_topics", MODE_PRIVATE).getString(url, ""), list) ? list : null;
	}

	public Product loadSinglePromotion(SimpleProduct sp) {
		XML2Product list = new XML2Product();
		if (parse(getSharedPreferences("ixvilor_promotion", MODE_PRIVATE).getString(sp.getPid(), ""), list)
				&& list.getList().size() > 0) {
			return list.getList().get(0);
		}
		return null;
	}

	/**
	 * A non-numeric product id returns null without any network request.
	 */
	public Product downSinglePromotion(SimpleProduct sp) {
		String xml;
		try {
			// 目录是商品 id 除以 10000
			xml = downUrl(String.format(IxvilorUrl.urlSinglePromotion, Integer.parseInt(sp.getPid()) / 10000, sp.getPid()), 1, true);
		} catch (NumberFormatException e) {
			return null;
		}
		XML2Product list = new XML2Product();
		// The XML is cached only when it parses and yields at least one product.
		if (parse(xml, list) && list.getList().size() > 0) {
			getSharedPreferences("ixvilor_promotion", MODE_PRIVATE).edit().putString(sp.getPid(), xml).commit();
			return list.getList().get(0);
		}
		return null;
	}

	public void loadAppRecommend() {
		XML2AppRecommend apps = new XML2AppRecommend();
		if (parse(loadSharedString(URL_APP_RECOMMEND), apps)) {
			xml2AppRecommend = apps;
		}
	}

	public void downAppRecommend() {
		String xml = downUrl(URL_APP_RECOMMEND, 1, true);
		XML2AppRecommend apps = new XML2AppRecommend();
		if (parse(xml, apps)) {
			xml2AppRecommend = apps;
			saveSharedString(URL_APP_RECOMMEND, xml);
			saveRefreshTimeBy(URL_APP_RECOMMEND);
		}
	}

	public static boolean parse(String xml, XML2Obj<?> handler) {
		// Null or empty XML returns false without invoking the parser.
		if (xml == null || xml.length() == 0) {
			return false;
		}
		try {
			// Any parse exception gives false; the handler may then hold partial data, so the
			// callers here build a fresh handler on each call and drop it on failure.
			Xml.parse(xml, handler);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** 同步 GET，返回文本；失败返回 null */
	public static String downUrl(String url, int retry, boolean utf8) {
		// A retry below 1 still makes one attempt; a non-200 status or any exception moves to the
		// next attempt, and null is returned after the last one.
		for (int i = 0; i < Math.max(retry, 1); i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// 20 s to connect and 30 s per read, so one attempt can block for a long time; it
				// must not run on the main thread.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != 200) {
					conn.disconnect();
					continue;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				conn.disconnect();
				// With utf8 false the body is decoded with the platform default charset.
				return utf8 ? out.toString("UTF-8") : out.toString();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public boolean saveToFile(String path, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 图片缓存中按 md5 取文件内容 */
	public static byte[] getBytesFromFile(String md5) {
		// Cache files are named by their md5 under IxvilorCacheRoot; a missing file or read error
		// gives null.
		File file = new File(app.IxvilorCacheRoot, md5);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			// Loops because a single read may return fewer bytes than asked; it stops once the
			// array is full or the stream ends.
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			in.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------- 工具 ----------------

	public static String md5(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving a 32-character string.
			for (byte b : md.digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** 两点间的距离（米） */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula on a sphere of radius 6378137 m: points 0.01 degree of latitude apart
		// come out at about 1113 m.
		double r = 6378137.0;
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * r;
	}

	/** 服务器时间串（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd）转毫秒，空串为 0 */
	public static long stringToTime(String time) {
		if (time == null || time.length() == 0) {
			return 0;
		}
		// Tries the full date-time pattern first, then date only, in the device's default time
		// zone; text matching neither gives 0.
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p).parse(time).getTime();
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * 团购券状态位：1 有效（未过期），2 已过期，4 三天内到期
	 */
	public static int getTicketStatus(Ticket ticket) {
		// Bits combine: a deal ending in two days gives 1 | 4 = 5, an unknown end time (0) gives
		// 1, an ended deal gives 2, and no product gives 0.
		int status = 0;
		if (ticket.getProduct() == null) {
			return status;
		}
		long end = stringToTime(ticket.getProduct().getDealEndTime());
		long now = app.getCurTime();
		if (end == 0 || end > now) {
			status |= 1;
			// 3 * 24 * 60 * 60 * 1000 = 259200000 ms, three days.
			if (end != 0 && end - now <= 3 * 24 * 60 * 60 * 1000L) {
				status |= 4;
			}
		} else {
			status |= 2;
		}
		return status;
	}

	/** 去掉价格末尾多余的 0 */
	public String removeTailZero(String text) {
		// Only text containing a dot is trimmed: "12.50" becomes "12.5", "12.00" becomes "12", and
		// "120" is returned unchanged.
		if (text == null || text.indexOf('.') < 0) {
			return text;
		}
		while (text.endsWith("0")) {
			text = text.substring(0, text.length() - 1);
		}
		if (text.endsWith(".")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	/** 记录最近一次定位 */
	public void onGpsLocation(double lat, double lon) {
		// The provider is labelled "gps" whatever the real source of the fix was.
		android.location.Location location = new android.location.Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		userInfo.setLocation(location);
	}

	/** 应用自己的定位监听：记下位置，并把地址写到界面交来的 mLocationResult */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(final BDLocation location) {
			if (!ApsGetLocation.isFix(location) || location.getLatitude() == 0 || location.getLongitude() == 0) { // 0 即没有位置，同 NearSortActivity
				return;
			}
			onGpsLocation(location.getLatitude(), location.getLongitude());
			// The label update is posted to mainHandler so it runs on the main thread.
			mainHandler.post(new Runnable() {
				public void run() {
					// Screens set mLocationResult to receive the address; when it is null the
					// position is still recorded.
					if (mLocationResult != null) {
						mLocationResult.setText(location.getAddrStr());
					}
				}
			});
		}
	}

	/**
	 * Turns GPS on, asks for coordinates in the bd09ll system and requests the address text that
	 * MyLocationListener shows through getAddrStr.
	 */
	public void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}
}
