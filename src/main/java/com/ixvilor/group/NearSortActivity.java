/*
 * Shows nearby merchant branches for a product category, either as a distance-sorted list or as
 * typed markers on a map. On create it asks ApsGetLocation for a position fix. apsHandler then
 * resolves the city and starts DownCategorieThread and a first-page GetSimpleDateThread; without a
 * network or a fix it falls back to cached data. Worker threads post their results to
 * showDateHandler on the main thread, which caches the first page of each category, sorts products
 * through initDate and redraws the list and map. The runingNow flag keeps loads from overlapping,
 * and a long press on the map moves the search centre to the pressed point through
 * CurrentLocationThread and currentLocationHandler.
 */
package com.ixvilor.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.baidu.location.LocationClient;
import com.ixvilor.group.mine.adapter.ParentCategorieAdapter;
import com.ixvilor.group.mine.adapter.SearchListAdapter;
import com.ixvilor.group.mine.adapter.SubCategorieAdapter;
import com.ixvilor.group.mine.domain.ApsLocation;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.City;
import com.ixvilor.group.mine.domain.NearBranch;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.location.MyPoiOverlay;
import com.ixvilor.group.mine.model.Constants;
import com.ixvilor.group.mine.parser.XML2Categorie;
import com.ixvilor.group.mine.parser.XML2NearBranch;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.thread.ApsGetLocation;
import com.ixvilor.group.mine.utils.ComparatorInfoByDistance;
import com.ixvilor.group.mine.utils.InfoLoader;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.widget.BuyProgressDialog;
import com.ixvilor.group.mine.widget.MyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近服务
 */
public class NearSortActivity extends AutoMapActivity implements GestureDetector.OnGestureListener {
	/**
	 * Message code for a single product result. showDateHandler stores the product under the key
	 * "near" in the application's product map, and opens the product screen only while
	 * enterProductDesc is still true.
	 */
	public static final int SHOWPRODUCT = 22;
	private XML2NearBranch xml2NearBranch;
	// get categtories
	public static final int GETCATEGORIE = 21;
	/**
	 * Top-level categories kept from the last download, filtered by getCategories to ids 1, 2, 3,
	 * 4 and 6. The same list backs the parent list in the category popup.
	 */
	private List<Categorie> categories;
	// long press get city
	public static final int CITY = 10;
	// gps get city or addr
	public static final int ADDR = 11;
	/**
	 * Sent by CurrentLocationThread when the long-pressed point cannot be matched to a known city.
	 * The handler then restores the coordinates saved before the press.
	 */
	public static final int LONGPRESSFAIL = 13;
	// long press refresh
	public static final int LONGPRESSSUCCESS = 12;
	/**
	 * Tag passed to InfoLoader.loadCachString and set as msg.arg2 on the category request in
	 * DownCategorieThread.
	 */
	public static final int INDEX = 58;

	/**
	 * Result codes posted by GetSimpleDateThread: SHOWDATE for a first page fetched by a normal
	 * load, SHOWMOREDATE for any following page, and SHOWDATECACH for a first page read with
	 * fromCach set.
	 */
	private static final int SHOWDATE = 1;
	private static final int SHOWMOREDATE = 2;
	private static final int SHOWDATECACH = 3;
	private boolean isfirst = true;
	private boolean isjurdgeFirst = true;
	private boolean atMapPage = false;
	private boolean isMapfirst;

	/**
	 * When true, a SHOWPRODUCT result opens the product screen. onResume and the back key reset it
	 * to false, which drops a product result that arrives later.
	 */
	public boolean enterProductDesc = false;

	// page size of one request
	private static final int COUNT = 15;

	private ImageView near_tomap;
	private ImageView near_tolist;
	private String street;
	private City city;
	private LocationClient mLocationClient;
	String cityName;
	private List<NearBranch> nearBranchs;
	private List<SimpleProduct> nearSmpros;
	private ImageView iv_select_class;
	private MyListView lv_near_product_list;
	private FrameLayout fl_list;
	private FrameLayout fl_map;

	private ImageView close_btn;
	private ImageView iv_myLocation;
	private ImageView iv_map_more;
	private ImageView iv_refresh_location;

	private RelativeLayout rl_map_title;
	/**
	 * Marker images indexed by slot. Slot 0 stays null and slots 1 to 5 are filled by
	 * getDrawableArray; showMap maps product type codes onto these slots.
	 */
	private Drawable[] marker = { null, null, null, null, null, null };
	private MapController mMapController;
	private TextView near_title_textView;
	private TextView tv_current_location; // 当前位置
	private boolean isLongPress;
	/**
	 * The search centre sent with every branch request. It is zeroed by refleshLocation, set from
	 * a fix in apsHandler, and set from the pressed point in onLongPress.
	 */
	private double geoLatitude;
	private double geoLongitude;
	/**
	 * Centre saved just before a long press, so that a failed press or an empty result can put
	 * geoLatitude and geoLongitude back.
	 */
	private double lastGeoLatitude;
	private double lastGeoLongitude;
	private MapView near_mapView;
	private Geocoder coder;
	private MyPoiOverlay myPoiOverlay;
	public ParentCategorieAdapter pca;
	public SubCategorieAdapter sca;
	private ListView parLv, subLv;
	/**
	 * The subcategory clicked last. It is unchecked when a different subcategory is picked, or
	 * when a parent category without subcategories is chosen.
	 */
	private Categorie.SubCategore lastSubcCategore;
	private SearchListAdapter simpleProductListAdapter;
	private Button btn_more;

	private PopupWindow mPopupWindow;
	private ListView popListView;
	private View popView;
	private PopupWindow OldPopupWindow;
	private MyLocationOverlay mLocationOverlay;
	private RelativeLayout rl_current_location_layout;
	private GestureDetector gd;

	private ApsGetLocation apsGetLocation;
	private LinearLayout loadLinearLayout;

	private int[] popupLocation;
	private AnimationDrawable animationDrawable;
	private View categorieView;
	private ImageView iv_noDataListBack;
	private ImageView iv_near_show;
	private ImageView iv_nearmap_show;

	private int x;
	private int y;
	/**
	 * elapsedRealtime taken when the progress dialog opens. It is used by the 60 second check on
	 * BuyProgressDialog.MSG_CANCEL.
	 */
	private long progressStartTick;

	private boolean downRefresh; // 用户通知栏下拉刷新
	/**
	 * Set to true before each location or data load starts, and set back to false by every handler
	 * branch that ends one. Clicks, long presses and refreshes are ignored while it is set.
	 */
	private boolean runingNow = false;// 是否在处理任务
	/**
	 * Marks pages already downloaded. The key is currentId concatenated with currentOffset; for
	 * example "1,2,3,4,6" with offset 0 gives "1,2,3,4,60", and id "3" with offset 15 gives "315".
	 */
	private Map<String, Boolean> isDown;
	/**
	 * In-memory copy of the first page for each category, with the same key as isDown. Only
	 * SHOWDATE writes it, so pages appended later are not stored here.
	 */
	private Map<String, XML2NearBranch> cachMap;
	/**
	 * Sorts products by distance from the user location stored on the application; initDate sets
	 * its reference point before each sort.
	 */
	private ComparatorInfoByDistance<SimpleProduct> cibd;
	/**
	 * These three lists are rebuilt on every showMap call. geoPoints holds only branches with
	 * valid coordinates, in drawing order, and moveMapToCurrentDraw indexes into it.
	 */
	private List<Drawable> drawables = new ArrayList<Drawable>();
	private List<MyPoiOverlay> myPoiOverlays = new ArrayList<MyPoiOverlay>();
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

	// the count draw on map default

	private static final int INITMAPCOUNT = 50;
	/**
	 * Number of branches drawn on the map. It starts at 50, showMap caps it at the list size, the
	 * map "more" button raises it by 10, and a new map page of data sets it to the full list size.
	 */
	private int mapDrawCount = INITMAPCOUNT;
	/**
	 * While set, GetSimpleDateThread makes an extra cache read with an empty city code, and
	 * isNeedMore returns false once and then clears the flag.
	 */
	private boolean firstGetDataFromCach = false; // 第一次从缓存取

	/**
	 * Created on the main thread when the activity is built, so results posted by the worker
	 * threads are applied to views here.
	 */
	Handler showDateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A cancel from the progress dialog closes it only when more than 60 s have passed
			// since it opened. For example, a cancel at 45 s leaves the dialog showing.
			if (msg.what == BuyProgressDialog.MSG_CANCEL) // timeout
			{
				if (SystemClock.elapsedRealtime() - progressStartTick > 60 * 1000 && progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}

			// Results that arrive after the activity is destroyed are dropped before any view is
			// touched.
			if (isDestroyed())
				return;

			// Every data message ends the pull-to-refresh state of the list, whatever its result.
			if (lv_near_product_list != null)
				lv_near_product_list.onRefreshComplete();

			switch (msg.what) {
				case SHOWPRODUCT: {
					Product pro = (Product) msg.obj;
					if (pro == null) {
						UIUtil.showToast(R.string.getmorepro_wrong);
						hideLoadView();
						if (enterProductDesc) {
							enterProductDesc = false;
						}
					} else {
						List<Product> pros = new ArrayList<Product>();
						pros.add(pro);
						XML2Product xml2Product = new XML2Product();
						xml2Product.setProducts(pros);
						if (IxvilorApp.app.xml2ProductMap == null)
							IxvilorApp.app.xml2ProductMap = new HashMap<String, XML2Product>();
						IxvilorApp.app.xml2ProductMap.put("near", xml2Product);
						if (enterProductDesc) {
							showProduct(pro);
						}
					}
				}
				break;

				case GETCATEGORIE:
					XML2Categorie xml2Categorie = (XML2Categorie) msg.obj;
					getCategories(xml2Categorie);
					break;
				case SHOWDATE:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					XML2NearBranch xmlBranch = (XML2NearBranch) msg.obj;
					if (xmlBranch == null) {
						UIUtil.showToast(R.string.getmore_wrong);

						// A first page that failed to load falls back to a cached read for a
						// normal load. For a long press it only restores the previous centre,
						// leaving the old data on screen.
						if (!isLongPress) {
							firstGetDataFromCach = true;
							new GetSimpleDateThread(false, true).start();
						} else {
							geoLatitude = lastGeoLatitude;
							geoLongitude = lastGeoLongitude;
						}
						runingNow = false;
						return;
					}
					// Any result code other than "0" is treated as no data.
					if (!xmlBranch.result.equals("0")) {
						hideLoadView();
						if (isLongPress)

						{
							geoLatitude = lastGeoLatitude;
							geoLongitude = lastGeoLongitude;
						}
						runingNow = false;
						UIUtil.showToast(R.string.no_data);
						return;
					}

					// The previous lists are cleared before the new result replaces them, so
					// nothing from the old category or centre stays behind.
					setNullObject();
					xml2NearBranch = xmlBranch;
					hideLoadView();
					if (isDown == null)
						isDown = new HashMap<String, Boolean>();

					isDown.put(currentId + currentOffset, true);
					// A separate copy goes into cachMap because SHOWMOREDATE appends later pages
					// to xml2NearBranch. The cached entry therefore keeps only the first page.
					XML2NearBranch nearBranch = new XML2NearBranch();

					nearBranch.result = xmlBranch.result;
					nearBranch.lastLoadCount = xmlBranch.lastLoadCount;
					nearBranch.setCuttotal(xmlBranch.getCuttotal());

					nearBranch.add(xmlBranch);

					if (cachMap == null)
						cachMap = new HashMap<String, XML2NearBranch>();

					cachMap.put(currentId + currentOffset, nearBranch);
					Logger.s("-----\ufffd\u06b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd--------"
							+ cachMap.get(currentId + currentOffset).getNearBranchs().size());

					initDate();

					near_title_textView.setText(currentCategoreName);
					if (firstGetDataFromCach)
						firstGetDataFromCach = false;
					// On the map page the markers are redrawn from the new list before the list
					// view is refreshed.
					if (atMapPage) {

						showMap();
						showListDate(nearSmpros);
					} else {
						showListDate(nearSmpros);
					}

					runingNow = false;
					break;
				case SHOWMOREDATE:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					XML2NearBranch xmlmoreBranch = (XML2NearBranch) msg.obj;
					// Undoes the page step made by downMoreDate. For example, offset 30 on page 3
					// goes back to offset 15 on page 2, so the next tap asks for the same page
					// again.
					if (xmlmoreBranch == null) {
						UIUtil.showToast(R.string.getmore_wrong);
						currentOffset -= COUNT;
						curPage--;
						runingNow = false;
						return;
					}
					// A non-zero result on a follow-up page means there are no more pages, so the
					// "more" footer is hidden.
					if (!xmlmoreBranch.result.equals("0")) {

						if (btn_more != null) {
							btn_more.setVisibility(View.GONE);
						}
						runingNow = false;
						return;
					}

					// Appends to the accumulated result. This needs an earlier SHOWDATE,
					// SHOWDATECACH or cache hit in downNewCategore to have set xml2NearBranch.
					xml2NearBranch.add(xmlmoreBranch);

					isDown.put(currentId + currentOffset, true);
					Logger.s("-----\ufffd\u06b4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd--------"
							+ (cachMap.get(currentId + 0) == null ? 0 : cachMap.get(currentId + 0).getNearBranchs().size()));

					initDate();

					if (!atMapPage) {

						showListDate(nearSmpros);
					} else {
						// On the map, every branch loaded so far is drawn once a new page arrives,
						// instead of the stepwise count.
						mapDrawCount = nearBranchs.size();
						showMap();
						showListDate(nearSmpros);
					}

					runingNow = false;
					break;
				// Result of the cache fallback. On failure or no data it shows the empty-list
				// background image and clears firstGetDataFromCach.
				case SHOWDATECACH:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Logger.s("=============3");
					hideLoadView();
					XML2NearBranch xmlCachBranch = (XML2NearBranch) msg.obj;
					if (xmlCachBranch == null) {
						runingNow = false;
						UIUtil.showToast(R.string.getmore_wrong);
						iv_noDataListBack.setVisibility(View.VISIBLE);
						firstGetDataFromCach = false;
						return;
					}
					if (!xmlCachBranch.result.equals("0")) {// <no_data>
						runingNow = false;
						iv_noDataListBack.setVisibility(View.VISIBLE);
						UIUtil.showToast(R.string.no_data);
						firstGetDataFromCach = false;
						return;
					}

					xml2NearBranch = xmlCachBranch;

					near_title_textView.setText(currentCategoreName);

					initDate();
					showListDate(nearSmpros);

					runingNow = false;
					break;
				// Messages from the marker overlays. One shows the loading view; the other centres
				// the map on the branch whose name matches the application's curNearShopName.
				case MyPoiOverlay.SHOWDATAVIEW:// loading
					showLoadView();
					break;
				case MyPoiOverlay.SHOWDATEAFTERPOP:
					getCurIndexFromShopName();
					moveMapToCurrentDraw();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Set when the product screen is opened, so onResume hides the loading view on return.
	 */
	boolean showPro = false;

	private String currentCategoreName;

	/**
	 * Default category filter listing the same five top-level ids that getCategories keeps. It is
	 * replaced by the "tid" intent extra or by a category pick, and is also part of the isDown and
	 * cachMap keys.
	 */
	private String currentId = "1,2,3,4,6";
	private int currentOffset = 0;

	/**
	 * Receives the result of ApsGetLocation. A usable fix sets the search centre, the GPS copy and
	 * the city; any failure falls back to a cached first page.
	 */
	private Handler apsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ApsGetLocation.MSG_LOCATION:
					apsGetLocation = null;
					ApsLocation apsLocation = (ApsLocation) msg.obj;
					Logger.s("-----\ufffd\u0731\u07f6\ufffd\u03bb\ufffd\ufffd\ufffd\u0133\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2----------"
							+ apsLocation);
					if (apsLocation != null) {
						// A latitude or longitude of exactly 0 counts as no fix.
						if (apsLocation.getLatitude() != 0 && apsLocation.getLongitude() != 0) {
							IxvilorApp.app.onGpsLocation(apsLocation.getLatitude(), apsLocation.getLongitude());
							geoLatitude = apsLocation.getLatitude();
							geoLongitude = apsLocation.getLongitude();
							gpsLatitude = apsLocation.getLatitude();
							gpsLongitude = apsLocation.getLongitude();
							// The city name is simplified and then looked up in the application's
							// city list. Without a match no download starts and the loading state
							// ends with a no-data toast.
							cityName = ApsLocation.getSimpleCityName(apsLocation.getCityName(), NearSortActivity.this);
							Logger.s("-----\ufffd\u0731\u07f6\ufffd\u03bb\ufffd\ufffd\ufffd\u0133\ufffd\ufffd\ufffd\ufffd\ufffd----------"
									+ cityName);
							city = IxvilorApp.app.xml2City.getCityFromName(cityName);
							Logger.s("-----\ufffd\u0731\u07f6\ufffd\u03bb\ufffd\ufffd\ufffd\u0133\ufffd\ufffd\ufffd----------" + city);
							street = apsLocation.getAddress();
							if (city != null) {
								// Categories and the first page load on separate threads at the
								// same time; both read city, which is set just above.
								new DownCategorieThread().start();
								new GetSimpleDateThread(false, false).start();
							} else {
								runingNow = false;
								UIUtil.showToast(R.string.no_data);
								hideLoadView();
							}
						} else {
							firstGetDataFromCach = true;
							Logger.s("-------------------firstGetDataFromCach--------------------------6");
							new GetSimpleDateThread(false, true).start();
							UIUtil.showToast(R.string.no_current_location);
							hideLoadView();
						}
					} else {
						firstGetDataFromCach = true;
						Logger.s("-------------------firstGetDataFromCach--------------------------7");
						new GetSimpleDateThread(false, true).start();
						UIUtil.showToast(R.string.no_current_location);
					}
					break;

				// Any other message code is handled like a failed fix.
				default:
					firstGetDataFromCach = true;
					Logger.s("-------------------firstGetDataFromCach--------------------------8");
					new GetSimpleDateThread(false, true).start();
					UIUtil.showToast(R.string.no_current_location);
					break;
			}
		};
	};

	/**
	 * The last real fix, kept apart from the long-press centre. onDestroy pushes it back to the
	 * application when neither value is 0.
	 */
	private double gpsLatitude;
	private double gpsLongitude;
	/**
	 * One-based page number, kept in step with currentOffset = (curPage - 1) * COUNT; for example
	 * page 3 goes with offset 30.
	 */
	private int curPage = 1;
	private BuyProgressDialog progressDialog = null;

	/**
	 * Map point of the last long press. showMap uses it for the self-location marker and for
	 * centring while isLongPress is set.
	 */
	private GeoPoint longPressGeoPoint;

	/**
	 * Index into nearBranchs set by getCurIndexFromShopName and used by moveMapToCurrentDraw to
	 * index geoPoints.
	 */
	private int nearContentIndex;

	/**
	 * Applies the result of CurrentLocationThread on the main thread: a street label, or the
	 * success or failure of a long-press city lookup.
	 */
	Handler currentLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ADDR:
					if (!isDestroyed())
						tv_current_location.setText(street);
					break;
				// The search centre has moved, so every cached page is stale. Caches and paging
				// are reset, then the street label and the first page for the new point load in
				// parallel.
				case LONGPRESSSUCCESS:
					if (!isDestroyed()) {
						// 成功定位，下载数据
						isDown.clear();
						cachMap.clear();
						clearNearCach();
						mapDrawCount = INITMAPCOUNT;
						curPage = 1;
						currentOffset = 0;
						new CurrentLocationThread(ADDR).start();
						new GetSimpleDateThread(false, false).start();
						// 下载当前类别的商商品列表,并且将经度纬度发送到服务器
					}
					break;
				case LONGPRESSFAIL: // 长按失败
					if (!isDestroyed()) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						// The press failed, so the earlier centre and the non-long-press state
						// come back and the label shows the no-location text.
						geoLatitude = lastGeoLatitude;
						geoLongitude = lastGeoLongitude;
						isLongPress = false;
						tv_current_location.setText(R.string.no_city_location);
						runingNow = false;
						UIUtil.showToast(R.string.no_data);
					}
					break;
				default:
					break;
			}
		}
	};
	private boolean firstEnterActivity = true;

	/**
	 * The map mode is set before super.onCreate. initObjects, initView and viewAddEventType must
	 * run in that order, because showLoadView and the listeners need the views found by initView.
	 * Non-empty "tid" and "tName" extras replace the default category id and title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMapMode(MAP_MODE_VECTOR);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.near_sort);
		cibd = new ComparatorInfoByDistance<SimpleProduct>();

		initObjects();
		initView();
		viewAddEventType();

		showLoadView();

		if (getIntent().getExtras() != null) {
			String id = getIntent().getExtras().getString("tid");
			String tName = getIntent().getExtras().getString("tName");
			if (id != null && !id.equals(""))
				currentId = id;
			if (tName != null && !tName.equals(""))
				currentCategoreName = tName;
		}

		// With a network a position fix is requested and apsHandler carries the load on; otherwise
		// a cached first page is read.
		if (IxvilorApp.app.isNetWorkAvailable()) {
			enableMyLocation();
		} else {
			firstGetDataFromCach = true;
			new GetSimpleDateThread(false, true).start();
			UIUtil.showToast(R.string.no_network);
		}

		// Reuses the application-wide location client and stores the current-location label on the
		// application as mLocationResult.
		mLocationClient = ((IxvilorApp) getApplication()).mLocationClient;
		((IxvilorApp) getApplication()).mLocationResult = tv_current_location;
	}

	/**
	 * Initialises and starts the application's location client. It runs on every onStart and from
	 * both location buttons, and does not reload any branch data.
	 */
	void baiDulocation() {
		((IxvilorApp) getApplication()).InitLocation();
		mLocationClient.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

		baiDulocation();
	}

	/**
	 * Restores state after returning from a product screen. When that screen has paged further,
	 * curPage and currentOffset follow it; for example an application curPage of 4 gives offset
	 * 45. The application fields are then cleared so they are not reused on a later resume.
	 */
	@Override
	public void onResume() {
		// mLocationOverlay stays null when its construction failed in initView; the resulting
		// exception is caught and printed here.
		try {
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (showPro) {
			hideLoadView();
		}
		enterProductDesc = false;

		if (IxvilorApp.app.simPros != null) {
			if (IxvilorApp.app.xml2NearBranch != null) {
				if (curPage < IxvilorApp.app.curPage) {
					curPage = IxvilorApp.app.curPage;
					currentOffset = (curPage - 1) * COUNT;

					Logger.s("---currentOffset----" + currentOffset);
					IxvilorApp.app.curPage = 0;
				}

				Logger.s("---------" + IxvilorApp.app.xml2NearBranch);
				xml2NearBranch = IxvilorApp.app.xml2NearBranch;

				initDate();

				simpleProductListAdapter.setList(nearSmpros);
				needMore(btn_more);
			}
			IxvilorApp.app.simPros = null;
		}
		IxvilorApp.app.xml2NearBranch = null;
		super.onResume();
	}

	/**
	 * Stops the position request and the overlay's own location and compass updates while the
	 * screen is not visible.
	 */
	@Override
	public void onPause() {
		disableMyLocation();
		try {
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Prepares the marker images, caches, gesture detector and request listener. nearListener is
	 * also registered globally with HttpAgent.
	 */
	private void initObjects() {
		isMapfirst = true;
		currentCategoreName = getResources().getString(R.string.circum);

		getDrawableArray();
		if (cachMap == null)
			cachMap = new HashMap<String, XML2NearBranch>();
		gd = new GestureDetector(this);
		IxvilorApp.app.userInfo.getCity();
		if (isDown == null)
			isDown = new HashMap<String, Boolean>();
		nearListener = new NearRequestListener();
		HttpAgent.setLisener(nearListener);
		Logger.s("----------\ufffd\u0731\ufffd\u0221\ufffd\u00f5\u0137\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd--------"
				+ categories);
	}

	/** 初始化视图 */
	private void initView() {

		loadLinearLayout = (LinearLayout) findViewById(R.id.loadLinearLayout);
		loadImageView = (ImageView) findViewById(R.id.loadimageview);
		// The loading animation is read back from the background that was just set, so the two
		// calls must stay in this order.
		loadImageView.setBackgroundResource(R.drawable.loading);
		animationDrawable = (AnimationDrawable) loadImageView.getBackground();

		iv_select_class = (ImageView) findViewById(R.id.iv_select_class);

		near_tomap = (ImageView) findViewById(R.id.near_tomap);
		near_tolist = (ImageView) findViewById(R.id.near_tolist);

		fl_list = (FrameLayout) findViewById(R.id.fl_list);
		iv_noDataListBack = (ImageView) findViewById(R.id.iv_noDataListBack);
		lv_near_product_list = (MyListView) findViewById(R.id.lv_near_product_list);

		rl_current_location_layout = (RelativeLayout) findViewById(R.id.current_location_layout);
		tv_current_location = (TextView) findViewById(R.id.current_location);
		near_title_textView = (TextView) findViewById(R.id.near_title_textView);

		iv_refresh_location = (ImageView) findViewById(R.id.refresh_location);

		iv_near_show = (ImageView) findViewById(R.id.iv_near_show);
		iv_nearmap_show = (ImageView) findViewById(R.id.iv_nearmap_show);

		fl_map = (FrameLayout) findViewById(R.id.fl_map);

		close_btn = (ImageView) findViewById(R.id.close_btn);
		iv_myLocation = (ImageView) findViewById(R.id.iv_myLocation);
		iv_map_more = (ImageView) findViewById(R.id.iv_map_more);

		rl_map_title = (RelativeLayout) findViewById(R.id.rl_map_title);
		near_mapView = (MapView) findViewById(R.id.near_map_view);
		near_mapView.setBuiltInZoomControls(true);
		mMapController = near_mapView.getController();
		// Zoom 12 is the starting level; showMap switches to 13 as soon as it draws a marker.
		if (mMapController != null)
			mMapController.setZoom(12);

		// When overlay construction throws, mLocationOverlay stays null. showMap then centres on
		// the first branch instead of the user's position.
		try {
			mLocationOverlay = new MyLocationOverlay(this, near_mapView);
		} catch (Exception e) {
			Logger.d("-----\ufffd\ufffd\ufffdmLocationOverlay\ufffd\ucce3----");
			e.printStackTrace();
		}

		// The category popup content is inflated once and reused each time the popup is shown.
		categorieView = LayoutInflater.from(NearSortActivity.this).inflate(R.layout.index_categorie, null);
		parLv = (ListView) categorieView.findViewById(R.id.par_categorie);
		subLv = (ListView) categorieView.findViewById(R.id.sub_categorie);
	}

	/** 刷新当前位置 */
	private void refleshLocation() {
		// Performs a full reset and fresh fix. It returns early when there is no network or a load
		// is running; otherwise it zeroes the centre, drops the categories, city, caches and
		// paging, and requests a new fix that apsHandler turns into new downloads.
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			return;
		}
		if (runingNow) {
			Logger.s("==refleshLocation=======runingNow=======" + runingNow);
			return;
		}

		runingNow = true;
		isLongPress = false;
		tv_current_location.setText(R.string.gps_loading);

		geoLatitude = 0f;
		geoLongitude = 0f;

		disableMyLocation();

		if (categories != null)
			categories.clear();
		city = null;

		isDown.clear();
		cachMap.clear();

		clearNearCach();

		mapDrawCount = INITMAPCOUNT;
		// A pull-down refresh already shows the list's own indicator, so the dialog is skipped.
		// downRefresh applies to one call only.
		if (!downRefresh) {
			showProgressDialogDialog(R.string.gps_loading);
		}
		downRefresh = false;

		curPage = 1;
		currentOffset = 0;
		enableMyLocation();
	}

	/**
	 * Keeps only categories 1, 2, 3, 4 and 6. Each kept category with subcategories gets a copy of
	 * itself inserted at position 0 of that list, so the sub list offers the whole parent; for
	 * example subs [a, b] of "3" become [3, a, b]. The parent adapter is created on the first
	 * non-empty result.
	 */
	private void getCategories(XML2Categorie categoriess) {
		Logger.s("----------\ufffd\ufffd\u04b3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0731\ufffd\ufffd\ufffd\u02be\ufffd\ufffd\ufffd-------"
				+ categoriess);
		if (categories == null) {
			categories = new ArrayList<Categorie>();
		} else {
			categories.clear();
		}

		if (categoriess != null) {
			if (categoriess != null && categoriess.getCategories() != null && categoriess.getCategories().size() > 0) {
				List<Categorie> mList = categoriess.getCategories();
				for (Categorie categorie : mList) {
					String id = categorie.getId();
					if (id.equals("1") || id.equals("2") || id.equals("3") || id.equals("4") || id.equals("6")) {
						if (categorie.getSubCategores() != null && categorie.getSubCategores().size() > 0) {
							Categorie.SubCategore subC = new Categorie.SubCategore();
							subC.id = categorie.getId();
							subC.code = categorie.getCode();
							subC.name = categorie.getName();
							subC.isChecked = false;
							subC.number = categorie.getNumber();
							subC.type = categorie.getId();
							categorie.getSubCategores().add(0, subC);
						}
						categories.add(categorie);
					}

				}
			}

			if (categories != null && categories.size() > 0) {
				if (pca == null) {
					pca = new ParentCategorieAdapter(getApplicationContext());
					pca.setList(categories);
					parLv.setAdapter(pca);
				} else {
					pca.setList(categories);
				}
			}
		}
	}

	/**
	 * Wires every click, touch and refresh listener. It needs the views found by initView.
	 */
	private void viewAddEventType() {
		iv_select_class.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The popup opens only when no load is running, a city is known and categories
				// exist. With an empty category list it starts a new category download instead.
				if (runingNow) {
					UIUtil.showToast(R.string.getnearcates);
				} else if (city == null) {
					UIUtil.showToast(R.string.no_cate_current_location);
				} else if (categories == null || categories.isEmpty()) {
					UIUtil.showToast(R.string.getnearcates);
					new DownCategorieThread().start();
				} else {
					if (mPopupWindow == null) {
						// The popup is placed 10 px right of and 48 dp below the button's screen
						// position. popupLocation is computed on first open only, and showPopWindow
						// relies on it.
						popupLocation = new int[2];
						iv_select_class.getLocationOnScreen(popupLocation);
						popupLocation[0] += 10;
						popupLocation[1] += IxvilorApp.app.ui.DipToPixels(48);
						parLv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
						showPopWindow(categorieView, iv_select_class);

					} else {
						if (mPopupWindow.isShowing()) {
							dismissPopUpwindow();
						} else {
							showPopWindow(categorieView, iv_select_class);// 显示当前窗口
						}
					}
				}
			}
		});
		near_tomap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createMapLayout();
			}
		});
		near_tolist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				createListLayout();
			}
		});
		// Touches are passed to the gesture detector so onLongPress can fire. Returning false
		// leaves normal map panning intact.
		near_mapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gd.onTouchEvent(event);
				return false;
			}
		});
		lv_near_product_list.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					return;
				}
				downRefresh = true;
				refleshLocation();
			}
		});
		// Opens the clicked product. The list, accumulated result and page are shared through the
		// application so that onResume can take back any paging done on the next screen.
		lv_near_product_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			Product pro;

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					return;
				}
				if (runingNow)
					return;
				try {
					// A multi-id filter such as "1,2,3,4,6" does not parse, so the index falls
					// back to 0.
					IxvilorApp.app.curCategorieIndex = Integer.parseInt(currentId);
				} catch (Exception e) {
					IxvilorApp.app.curCategorieIndex = 0;
				}

				ListAdapter adapter = (ListAdapter) parent.getAdapter();

				// The header count is subtracted when storing curSelected. For example, with one
				// header, position 3 gives curSelected 2.
				int count = 0;
				if (adapter instanceof HeaderViewListAdapter) {
					count = ((HeaderViewListAdapter) adapter).getHeadersCount();
				}
				Logger.d("count", count);
				Logger.d("count", position);

				SimpleProduct pro = (SimpleProduct) adapter.getItem(position);

				// Click statistics request sent to the product's surl on its own thread; its
				// result is not read.
				new Thread() { // 统计所点商品
					SimpleProduct pro;

					public void run() {
						HttpAgent.get(pro.getSurl(), false);
					}

					public Thread init(SimpleProduct pro) // 统计所点商品
					{
						this.pro = pro;
						return this;
					}
				}.init(pro).start();

				IxvilorApp.app.simPros = null;
				IxvilorApp.app.simPros = nearSmpros;

				IxvilorApp.app.xml2NearBranch = xml2NearBranch;

				IxvilorApp.app.curSelected = position - count;
				IxvilorApp.app.curPage = curPage;

				// A product without subitems opens the detail screen with its bundle under
				// "switch", only when curSelected lies inside simPros. Otherwise the sub-list
				// screen opens with durl under "url".
				if (!pro.isHassub()) {
					Bundle mBundle = new Bundle();
					mBundle.putInt("curPage", curPage);
					mBundle.putInt("curTotal", xml2NearBranch.getCuttotal());
					mBundle.putInt("type", 0);
					if (city != null)
						mBundle.putString("code", city.getCode());
					mBundle.putString("lat", String.valueOf(geoLatitude));
					mBundle.putString("lon", String.valueOf(geoLongitude));
					Intent mIntent = new Intent(NearSortActivity.this, ProductActivity2.class);

					mIntent.putExtra("switch", mBundle);
					if (IxvilorApp.app.curSelected + 1 <= IxvilorApp.app.simPros.size())
						startActivity(mIntent);
				} else {
					String dUrl = pro.getDurl();
					Bundle mBundle = new Bundle();
					mBundle.putString("url", dUrl);
					mBundle.putString("name", pro.getName());
					mBundle.putInt("curPage", curPage);
					mBundle.putInt("curTotal", xml2NearBranch.getCuttotal());
					mBundle.putInt("type", 0);
					if (city != null)
						mBundle.putString("code", city.getCode());
					mBundle.putString("lat", String.valueOf(geoLatitude));
					mBundle.putString("lon", String.valueOf(geoLongitude));
					Intent mIntent = new Intent(NearSortActivity.this, ProductListActivity2.class);
					mIntent.putExtra("url", mBundle);
					startActivity(mIntent);
				}
			}
		});

		// Single choice among parent categories: the picked one is checked and all others are
		// unchecked. A parent with subcategories shows the sub list; one without closes the popup
		// and loads its data.
		parLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					dismissPopUpwindow();
					return;
				} else if (city == null) {
					dismissPopUpwindow();
					showRemindGetLocation();
					return;
				}
				Categorie categorie = (Categorie) parent.getAdapter().getItem(position);

				CheckBox cb = (CheckBox) view.findViewById(R.id.par_id);

				if (!cb.isChecked()) {
					cb.setChecked(true);
					categorie.setChecked(true);

					if (categorie.isChecked()) {
						for (Categorie mCategorie : ((ParentCategorieAdapter) parent.getAdapter()).getList()) {
							if (mCategorie != categorie)
								mCategorie.setChecked(!categorie.isChecked());
						}

						((ParentCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();
					}

					if (categorie.hasSub()) {
						if (sca == null) {
							sca = new SubCategorieAdapter(getApplicationContext());
							sca.setList(categorie.getSubCategores());
							subLv.setAdapter(sca);
						} else {
							sca.setList(categorie.getSubCategores());
						}
						subLv.setVisibility(View.VISIBLE);
					} else {
						subLv.setVisibility(View.INVISIBLE);
						if (lastSubcCategore != null)
							lastSubcCategore.isChecked = false;
						dismissPopUpwindow();
						currentCategoreName = String.format(getResources().getString(R.string.near_title),
								categorie.getName());
						downNewCategore(categorie.getId());
					}
				}

			}
		});

		// Picking a subcategory unchecks the previous pick and the rest of the list, closes the
		// popup and loads data for the subcategory id. Clicking an already checked row does
		// nothing.
		subLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					dismissPopUpwindow();
					return;
				} else if (city == null) {
					dismissPopUpwindow();
					showRemindGetLocation();
					return;
				}

				Categorie.SubCategore subCategore = (Categorie.SubCategore) parent.getAdapter().getItem(position);
				if (lastSubcCategore != null && !lastSubcCategore.id.equals(subCategore.id)) {
					Logger.d("lastSubcCategore", "lastSubcCategore---------");
					lastSubcCategore.isChecked = false;
				}
				lastSubcCategore = subCategore;

				CheckBox cb = (CheckBox) view.findViewById(R.id.sub_id);

				if (!cb.isChecked()) {
					cb.setChecked(true);
					subCategore.isChecked = true;

					if (subCategore.isChecked) {
						for (Categorie.SubCategore mCategorie : ((SubCategorieAdapter) parent.getAdapter()).getList()) {
							if (mCategorie != subCategore)
								mCategorie.isChecked = !subCategore.isChecked;
						}

						((SubCategorieAdapter) parent.getAdapter()).notifyDataSetChanged();
					}

					dismissPopUpwindow();
					currentCategoreName = String.format(getResources().getString(R.string.near_title), subCategore.name);
					downNewCategore(subCategore.id);
				}
			}
		});

		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rl_map_title.setVisibility(View.GONE);
			}
		});
		// When more branches are loaded than drawn, ten more are drawn; otherwise the next page is
		// downloaded.
		iv_map_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (nearBranchs != null && nearBranchs.size() > mapDrawCount) {
					mapDrawCount += 10;
					showMap();
					needMore(iv_map_more);
				} else {

					downMoreDate();
				}
			}
		});

		iv_myLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both location buttons only restart the location client and show the loading
				// label; the branch list is left as it is.
				tv_current_location.setText(getResources().getString(R.string.gps_loading));
				baiDulocation();
			}
		});
		iv_refresh_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tv_current_location.setText(getResources().getString(R.string.gps_loading));
				baiDulocation();
			}
		});
	}

	/**
	 * Switches category and resets paging. A first page already in memory is shown at once from a
	 * copy; otherwise a dialog opens and the page is downloaded.
	 */
	private void downNewCategore(String id) {
		currentId = id;
		currentOffset = 0;
		curPage = 1;
		mapDrawCount = INITMAPCOUNT;
		runingNow = true;

		if (isDown.get(currentId + currentOffset) != null && isDown.get(currentId + currentOffset)) {
			// The screen works on a copy, so clearing or extending its lists leaves the cached
			// page as it was.
			XML2NearBranch cached = cachMap.get(currentId + currentOffset);
			xml2NearBranch = new XML2NearBranch();
			xml2NearBranch.result = cached.result;
			xml2NearBranch.setCuttotal(cached.getCuttotal());
			xml2NearBranch.add(cached);
			Logger.s("-----\ufffd\ufffd\ufffd\u0639\ufffd\ufffd\ufffd\u06b4\ufffd\ufffd\u043b\ufffd\u0221\ufffd\u00b5\u0137\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd--------");
			initDate();
			if (atMapPage) {
				showMap();
				showListDate(nearSmpros);
			} else {
				showListDate(nearSmpros);
			}
			runingNow = false;
			near_title_textView.setText(currentCategoreName);
		} else {
			Logger.s("-----\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\u0639\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0221\ufffd\u00b7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd--------");
			showProgressDialogDialog(R.string.get_recommend_load);
			new GetSimpleDateThread(false, false).start();
			Logger.s("-------------------firstGetDataFromCach--------------------------3");
		}
	}

	/**
	 * Drops the current result and empties both lists before nulling them. Adapters still holding
	 * these list objects therefore see them empty.
	 */
	public void setNullObject() {
		xml2NearBranch = null;
		if (nearBranchs != null)
			nearBranchs.clear();
		if (nearSmpros != null)
			nearSmpros.clear();
		nearBranchs = null;
		nearSmpros = null;
	}

	/**
	 * Returns to the list view and resets the marker count, so the next map view starts again at
	 * 50.
	 */
	private void createListLayout() {
		fl_list.setVisibility(View.VISIBLE);
		fl_map.setVisibility(View.GONE);
		near_tolist.setVisibility(View.GONE);
		near_tomap.setVisibility(View.VISIBLE);
		mapDrawCount = INITMAPCOUNT;// reset the count
		atMapPage = false;
	}

	/**
	 * Shows the map and draws the current branches straight away.
	 */
	private void createMapLayout() {

		fl_list.setVisibility(View.GONE);
		fl_map.setVisibility(View.VISIBLE);
		near_tolist.setVisibility(View.VISIBLE);
		near_tomap.setVisibility(View.GONE);
		atMapPage = true;
		showMap();

	}

	/** 加载各商品类型的地图标记图片 */
	@SuppressWarnings("deprecation")
	private void getDrawableArray() {
		// Bounds are set to each image's intrinsic size so the overlays draw the pins at their
		// natural size.
		marker[1] = getResources().getDrawable(R.drawable.pin_type1);
		marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(), marker[1].getIntrinsicHeight());
		marker[2] = getResources().getDrawable(R.drawable.pin_type2);
		marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(), marker[2].getIntrinsicHeight());
		marker[3] = getResources().getDrawable(R.drawable.pin_type3);

		marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(), marker[3].getIntrinsicHeight());
		marker[4] = getResources().getDrawable(R.drawable.pin_type4);

		marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(), marker[4].getIntrinsicHeight());
		marker[5] = getResources().getDrawable(R.drawable.pin_type5);

		marker[5].setBounds(0, 0, marker[5].getIntrinsicWidth(), marker[5].getIntrinsicHeight());

	}

	/** 显示当前地图,依照填充的数据画图 */
	private void showMap() {
		// Closes marker popups, removes every overlay and releases marker drawables before
		// rebuilding. Only the location overlay and the markers for the first mapDrawCount
		// branches are added back.
		for (MyPoiOverlay myPoiOverlay : myPoiOverlays) {
			myPoiOverlay.closePopupWindow();
		}
		if (near_mapView.getOverlays() != null)
			near_mapView.getOverlays().clear();
		for (Drawable mDrawable : drawables) {
			if (mDrawable != null) {
				mDrawable.setCallback(null);
			}
		}
		drawables.clear();
		near_mapView.invalidate();
		myPoiOverlays.clear();
		geoPoints.clear();
		if (mLocationOverlay != null) {
			if (near_mapView.getOverlays() != null)
				near_mapView.getOverlays().add(mLocationOverlay);
		}

		// Caps the draw count at the list size; for example 50 with 32 branches becomes 32.
		if (nearBranchs != null && mapDrawCount >= nearBranchs.size())
			mapDrawCount = nearBranchs.size();
		Logger.s("-----------mapDrawCount-------------" + mapDrawCount);
		if (isLongPress) {
			ApsLocation.printMySelfLocation(longPressGeoPoint, near_mapView, this);
		}

		if (nearBranchs != null) {
			for (int i = 0; i < mapDrawCount; i++) {
				Drawable markerItem = null;
				// Type codes map to marker slots as 1→1, 2→5, 3→2, 4→3 and 6→4. Any other code
				// gives a null marker.
				if (nearBranchs.get(i).getProductType() != null) {
					int typeCode = Integer.valueOf(nearBranchs.get(i).getProductType());
					switch (typeCode) {
						case 1:
							markerItem = marker[1];
							break;
						case 2:
							markerItem = marker[5];
							break;
						case 3:
							markerItem = marker[2];
							break;
						case 4:
							markerItem = marker[3];
							break;
						case 6:
							markerItem = marker[4];
							break;
						default:
							break;
					}
					drawables.add(markerItem);
					double lat = 0, lon = 0;
					try {
						lat = Double.valueOf(nearBranchs.get(i).getLat());
						lon = Double.valueOf(nearBranchs.get(i).getLon());
					} catch (Exception e) {
					}

					// Coordinates that fail to parse stay 0, so they are skipped together with any
					// non-positive value. The drawable has already been added above.
					if (lat <= 0 || lon <= 0)
						continue;

					// The map point takes microdegrees; for example 39.9 becomes 39900000.
					GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
					geoPoints.add(point);
					List<PoiItem> poiItems = new ArrayList<PoiItem>();

					// The POI id is the branch index as text, one POI per overlay.
					poiItems.add(new PoiItem("" + i, point, nearBranchs.get(i).getName(), ""));

					if (mMapController != null)
						mMapController.setZoom(13);

					if (myPoiOverlay != null)
						myPoiOverlay = null;

					try {
						myPoiOverlay = new MyPoiOverlay(NearSortActivity.this, markerItem, poiItems, nearBranchs.get(i),
								showDateHandler);
						myPoiOverlay.addToMap(near_mapView);
						myPoiOverlays.add(myPoiOverlay);
					} catch (Exception ex) {

					} catch (OutOfMemoryError e) {
						System.gc();
					}
				}
			}

			// Centring uses the pressed point after a long press. Otherwise it uses the user's
			// position when the location overlay exists, and without that overlay the first marker
			// when there is more than one.
			if (isLongPress) {
				if (mMapController != null)
					mMapController.setCenter(longPressGeoPoint);
			} else {
				if (mLocationOverlay != null) {
					GeoPoint myLocation = mLocationOverlay.getMyLocation();
					if (mMapController != null)
						mMapController.setCenter(myLocation);
				} else {
					if ((geoPoints.size() > 1) && mMapController != null) {
						mMapController.setCenter(geoPoints.get(0));
					}
				}
			}
		}

		// The map "more" button follows the list footer: it is hidden when the footer is GONE and
		// otherwise decided by isNeedMore.
		if (btn_more != null && btn_more.getVisibility() == View.GONE) {
			if (iv_map_more != null)
				iv_map_more.setVisibility(View.GONE);
		} else {
			needMore(iv_map_more);
		}
	}

	/**
	 * Finds the branch whose name equals the application's curNearShopName. With duplicate names
	 * the last match wins; with no match the previous index stays.
	 */
	private void getCurIndexFromShopName() {
		if (nearBranchs != null) {
			for (NearBranch nearBranch : nearBranchs) {
				if (nearBranch != null) {
					if (nearBranch.getName().equals(IxvilorApp.app.curNearShopName))
						nearContentIndex = nearBranchs.indexOf(nearBranch);
				}
			}
		}
	}

	/**
	 * Moves only when an overlay besides the location one exists and the index fits inside
	 * geoPoints.
	 */
	private void moveMapToCurrentDraw() {
		if ((near_mapView.getOverlays() != null && near_mapView.getOverlays().size() > 1)
				&& geoPoints.size() >= nearContentIndex + 1) {
			if (mMapController != null) {
				mMapController.setCenter(geoPoints.get(nearContentIndex));
			}
		}
	}

	/**
	 * On the first non-empty list it adds the footer with the "more" button before setAdapter,
	 * then creates the adapter. Later calls only swap the list. An empty or null list leaves the
	 * view as it is.
	 */
	private void showListDate(List<SimpleProduct> list) {
		if (list != null && list.size() > 0) {
			if (simpleProductListAdapter == null) {
				View view = LayoutInflater.from(this).inflate(R.layout.near_comm_more, null);
				btn_more = (Button) view.findViewById(R.id.btn_more);
				lv_near_product_list.addFooterView(view);
				simpleProductListAdapter = new SearchListAdapter(NearSortActivity.this, list);
				lv_near_product_list.setAdapter(simpleProductListAdapter);
				btn_more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						downMoreDate();
					}
				});
			} else {
				simpleProductListAdapter.setList(list);
			}
			// Scrolls to the top only for a first page, so appending a page keeps the current
			// position.
			if (currentOffset == 0) {
				lv_near_product_list.setSelection(0);
			}
			needMore(btn_more);
		}
	}

	/**
	 * 下载更多数据
	 */
	private void downMoreDate() {
		// Moves to the next page before requesting it; SHOWMOREDATE rolls back on failure. A page
		// already marked in isDown is read with fromCach set.
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			return;
		}
		currentOffset += COUNT;
		curPage++;
		Logger.s("-------------" + isDown);
		Logger.s("-------------" + isDown.get(currentId + currentOffset));
		showProgressDialogDialog(R.string.get_recommend_load);
		runingNow = true;

		if (isDown.get(currentId + currentOffset) != null && isDown.get(currentId + currentOffset)) {
			new GetSimpleDateThread(true, true).start();
			Logger.s("-------------------firstGetDataFromCach--------------------------1");
		} else {
			new GetSimpleDateThread(true, false).start();
			Logger.s("-------------------firstGetDataFromCach--------------------------2");
		}
	}

	/**
	 * Takes the lists from a non-empty result and sorts the products in place by distance from the
	 * user location stored on the application. An empty or null result keeps the previous lists.
	 */
	private void initDate() {
		if (xml2NearBranch != null) {
			if (xml2NearBranch.getSize() > 0) {
				nearBranchs = xml2NearBranch.getNearBranchs();
				nearSmpros = xml2NearBranch.getSimpleProducts();
				iv_noDataListBack.setVisibility(View.GONE);
				cibd.setParams(IxvilorApp.app.userInfo.getLocation().getLatitude(), IxvilorApp.app.userInfo
						.getLocation().getLongitude());
				Collections.sort(nearSmpros, cibd);
			}
		}
	}

	/**
	 * Stores the product and channel index 4 on the application. The screen opens only if
	 * enterProductDesc is still true.
	 */
	private void showProduct(Product pro) {
		if (pro != null) {
			showPro = true;
			IxvilorApp.app.curProduct = pro;
			IxvilorApp.app.curChannelIndex = 4;
			Intent intent = new Intent(NearSortActivity.this, ProductActivity.class);
			if (enterProductDesc)
				startActivityForResult(intent, 0);
		}
	}

	/**
	 * 启用地图定位
	 * 
	 * @return 是否能够定位
	 */

	public boolean enableMyLocation() {
		// Reuses a pending ApsGetLocation or creates one that reports to apsHandler, then starts
		// it. It always returns true.
		boolean result = true;
		if (apsGetLocation == null)
			apsGetLocation = new ApsGetLocation(apsHandler, apsHandler.obtainMessage(), 1, NearSortActivity.this);
		apsGetLocation.start();

		return result;
	}

	/**
	 * 禁用地图定位
	 */

	public void disableMyLocation() {
		// Stops GPS on the pending request and forgets it, so the next enableMyLocation builds a
		// new one.
		if (apsGetLocation != null) {
			apsGetLocation.stopGps();
			apsGetLocation = null;
		}
	}

	// 倒计时
	private void countDown() {
		// Restarts a 15 s timer with 1 s ticks. Calling it again cancels the running count first.
		if (myCount == null)
			myCount = new MyCount(15000, 1000);
		else
			myCount.cancel();
		myCount.start();
	}

	private MyCount myCount;

	/**
	 * Only onFinish acts: it hides the loading view, stops location and closes the progress
	 * dialog.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			hideLoadView();
			disableMyLocation();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	private void stopCountDown() {
		if (myCount != null) {
			myCount.cancel();
			myCount = null;
		}
	}

	/**
	 * The local loading layout is hidden after the base class hides its own; showLoadView shows it
	 * before.
	 */
	@Override
	public void hideLoadView() {
		super.hideLoadView();
		loadLinearLayout.setVisibility(View.GONE);
	}

	@Override
	public void showLoadView() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		super.showLoadView();
	}

	/**
	 * Shows the given button only when isNeedMore allows it.
	 */
	public void needMore(View btn_more) {
		if (btn_more != null) {
			btn_more.setVisibility(View.VISIBLE);
			if (!isNeedMore())
				btn_more.setVisibility(View.GONE);
			else
				btn_more.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the result is not "1", is non-empty and has more pages than curPage; for example
	 * page 2 of 5 gives true. While firstGetDataFromCach is set it returns false once and clears
	 * the flag.
	 */
	public boolean isNeedMore() {
		boolean flag = false;
		if (firstGetDataFromCach) {
			firstGetDataFromCach = false;
		} else {
			if (xml2NearBranch != null && curPage < xml2NearBranch.getCuttotal() && xml2NearBranch != null
					&& xml2NearBranch.getSize() != 0 && !xml2NearBranch.result.equals("1"))
				flag = true;
		}
		return flag;

	}

	/**
	 * Clears caches, lists and the saved near-branch entries on a background thread, and gives the
	 * last real fix back to the application.
	 */
	@Override
	protected void onDestroy() {
		new Thread() {
			@Override
			public void run() {
				mLocationOverlay = null;
				if (cachMap != null) {
					cachMap.clear();
					cachMap = null;
				}
				if (isDown != null) {
					isDown.clear();
				}
				if (gpsLatitude != 0 && gpsLongitude != 0)
					IxvilorApp.app.onGpsLocation(gpsLatitude, gpsLongitude);
				setNullObject();
				if (categories != null) {
					categories.clear();
					categories = null;
				}

				IxvilorApp.app.simPros = null;

				clearNearCach();
			}
		}.start();
		super.onDestroy();

	}

	/**
	 * For CITY it reverse-geocodes the centre into cityName, matches a city and reports success or
	 * failure. For ADDR it fills street and asks for the label to be updated.
	 */
	class CurrentLocationThread extends Thread {

		int what = -1;

		public CurrentLocationThread(int what) {
			this.what = what;
		}

		public void run() {
			if (what == CITY) {
				getLocation(what);
				Message message = Message.obtain();
				if (cityName != null && cityName.length() > 0)
					city = IxvilorApp.app.xml2City.getCityFromName(ApsLocation.getSimpleCityName(cityName,
							NearSortActivity.this));
				if (city == null) {
					message.what = LONGPRESSFAIL;
				} else {
					message.what = LONGPRESSSUCCESS;
				}
				currentLocationHandler.sendMessage(message);

			} else if (what == ADDR) {
				getLocation(what);
				Message message = Message.obtain();
				message.what = ADDR;
				currentLocationHandler.sendMessage(message);
			}
		}
	}

	public void getLocation(int cityNameOrAddr) {
		// Skipped when either coordinate is 0. It needs coder, which onLongPress creates. For CITY
		// the first address with a locality wins, falling back to the admin area. For ADDR the
		// first non-empty address line wins, else the no-location text.
		if (geoLatitude != 0 && geoLongitude != 0) {
			try {
				List<Address> addressList = coder.getFromLocation(geoLatitude, geoLongitude, 3);
				if (addressList != null && addressList.size() > 0) {
					for (Address address : addressList) {
						if (cityNameOrAddr == CITY) {
							String prov = address.getAdminArea();
							String city = address.getLocality();
							if (prov == null || prov.length() == 0) {
								if (city != null && city.length() > 0) {
									cityName = city;
									return;
								}
							} else {
								if (city != null && city.length() > 0) {
									cityName = city;
									return;
								} else {
									cityName = prov;
									return;

								}
							}
						} else if (cityNameOrAddr == ADDR) {
							street = address.getAddressLine(0);
							if (street != null && street.length() > 0) {
								return;
							}
							street = getResources().getString(R.string.no_city_location);
						}
					}
				} else {
					if (cityNameOrAddr == ADDR)
						street = getResources().getString(R.string.no_city_location);
				}
			} catch (AMapException e) {
				street = getResources().getString(R.string.no_city_location);
			}
		}
	}

	/**
	 * Only one dialog is open at a time. The start time is recorded for the 60 s cancel check, and
	 * the dialog reports to showDateHandler.
	 */
	private void showProgressDialogDialog(int id) {
		if (progressDialog == null) {
			String msg = getResources().getString(id);
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = IxvilorApp.showBuyProgressDialog(NearSortActivity.this, msg, showDateHandler);
		}
	}

	/**
	 * Reads currentId, currentOffset and the centre when it runs, not when it is built. Without a
	 * city the result is null unless firstGetDataFromCach triggers a cache read with an empty city
	 * code, which replaces any result.
	 */
	class GetSimpleDateThread extends Thread {

		boolean isMore = false;
		boolean fromCach = false;

		public GetSimpleDateThread(boolean isMore, boolean fromCach) {
			this.isMore = isMore;
			this.fromCach = fromCach;
		}

		@Override
		public void run() {
			XML2NearBranch xml2NearBranch = null;
			Logger.s("-------------------GetSimpleDateThread--------------------------");
			if (city != null) {
				Logger.s("-------------------GetSimpleDateThread--------------------------" + city);
				xml2NearBranch = InfoLoader.downNearBranchSortList(city.getCode(), currentId,
						currentOffset, COUNT, String.valueOf(geoLatitude),
						String.valueOf(geoLongitude), fromCach);
			}

			if (firstGetDataFromCach) {
				Logger.s("-------------------firstGetDataFromCach--------------------------");
				xml2NearBranch = InfoLoader.downNearBranchSortList("", currentId,
						currentOffset, COUNT, String.valueOf(geoLatitude),
						String.valueOf(geoLongitude), true);
			}
			Message message = showDateHandler.obtainMessage();
			message.obj = xml2NearBranch;
			if (isMore)
				message.what = SHOWMOREDATE;
			else {
				if (fromCach) {
					message.what = SHOWDATECACH;
				} else {
					message.what = SHOWDATE;
				}
			}
			showDateHandler.sendMessage(message);
		}

	}

	/**
	 * Removes the saved entry "nearbranch_" + url + "_" for every url in Constants.urlList, then
	 * empties that list so later calls start clean.
	 */
	public void clearNearCach() {
		for (int i = 0; i < Constants.urlList.size(); i++) {
			String key = "nearbranch_" + Constants.urlList.get(i) + "_";
			SharedPreferences mySharedPreferences = getSharedPreferences("ixvilor", MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.remove(key);
			editor.commit();
		}
		Constants.urlList.clear();
	}

	/**
	 * Back first cancels a pending product open, then leaves the map for the list after tearing
	 * down its overlays. Only otherwise does the default handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean interceptBckKey = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (enterProductDesc) {
				hideLoadView();
				enterProductDesc = false;
				return true;
			}
			if (atMapPage) {

				for (MyPoiOverlay myPoiOverlay : myPoiOverlays) {
					myPoiOverlay.closePopupWindow();
				}
				if (near_mapView.getOverlays() != null)
					near_mapView.getOverlays().clear();
				for (Drawable mDrawable : drawables) {
					if (mDrawable != null) {
						mDrawable.setCallback(null);
					}
				}
				drawables.clear();

				near_mapView.invalidate();
				myPoiOverlays.clear();
				geoPoints.clear();
				mapDrawCount = INITMAPCOUNT;
				createListLayout();
				return true;
			}
		}
		if (!interceptBckKey)
			return super.onKeyDown(keyCode, event);
		else
			return true;

	}

	// /////////////overrider GestureDetector///////////////////

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Ignored while a load is running. Without a network it only marks the pressed point and
		// hides the map "more" button.
		if (!runingNow) {
			int x = (int) e.getX();// 获取点击处的横坐标
			int y = (int) e.getY();
			longPressGeoPoint = near_mapView.getProjection().fromPixels(x, y);
			if (!IxvilorApp.app.isNetWorkAvailable()) {
				if (near_mapView.getOverlays() != null)
					near_mapView.getOverlays().clear();
				near_mapView.invalidate();
				ApsLocation.printMySelfLocation(longPressGeoPoint, near_mapView, this);
				if (iv_map_more.getVisibility() == View.VISIBLE)
					iv_map_more.setVisibility(View.GONE);
				UIUtil.showToast(R.string.no_network);
				return;
			}

			showProgressDialogDialog(R.string.get_recommend_load);
			if (coder == null) {
				String mapKey = getResources().getString(R.string.maps_api_key);
				coder = new Geocoder(this, mapKey);
			}
			isLongPress = true;
			// The current centre is saved so a failed lookup can restore it.
			lastGeoLatitude = geoLatitude;
			lastGeoLongitude = geoLongitude;

			// Microdegrees divided by 1E6; for example 31230000 becomes 31.23.
			geoLatitude = longPressGeoPoint.getLatitudeE6() / 1E6;// 获取点击处的纬度
			geoLongitude = longPressGeoPoint.getLongitudeE6() / 1E6;// 获取点击处的经度

			IxvilorApp.app.onGpsLocation(geoLatitude, geoLongitude);
			firstGetDataFromCach = false;
			runingNow = true;
			new CurrentLocationThread(CITY).start();
		}
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	// ///////////////// 以上 OnGestureListener///////////////////

	// 获取当前城市的分类列表,优先读缓存
	class DownCategorieThread extends Thread {

		/**
		 * city must be set before this runs. A cache hit posts the categories straight to
		 * showDateHandler; otherwise HttpAgent fetches them, and nearListener forwards the message
		 * on success.
		 */
		public void run() {
			String url = String.format("http://mp.groupbuy.example/china/%s/categories.xml", city.getCode());
			Logger.d("url", url);
			XML2Categorie xml2Categorie = new XML2Categorie();
			Message msg = new Message();
			msg.what = GETCATEGORIE;
			if (InfoLoader.loadCachString(url, xml2Categorie, false, INDEX) != null) {
				msg.obj = xml2Categorie;
				showDateHandler.sendMessage(msg);
			}
			else {
				msg.arg2 = INDEX;
				HttpAgent.get(url, true, msg, xml2Categorie, nearListener);
			}
		}
	}

	public void showPopWindow(View contentView, final View view) {
		// A hidden popup is shown again at the same place. Otherwise a new one is built whose
		// height runs from popupLocation[1] to the screen bottom; for example a screen of 800 px
		// and y = 150 give 650.
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, popupLocation[0], popupLocation[1]);
		} else {
			mPopupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
					IxvilorApp.app.ui.getmScreenHeight() - popupLocation[1]);

			// Focusable and outside-touchable, so a tap outside closes the popup.
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.index_dropdown_bg));

			mPopupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, popupLocation[0], popupLocation[1]);
		}
	}

	private void dismissPopUpwindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 4 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.refresh).setIcon(R.drawable.refresh);
		menu.add(0, 1, 0, R.string.back_top).setIcon(R.drawable.top);
		menu.add(0, 2, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 3, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 4, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0: // Refresh
				if (!IxvilorApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
					return true;
				}
				// The dialog opens first, so refleshLocation finds it already showing and does not
				// open a second one.
				showProgressDialogDialog(R.string.get_recommend_load);
				refleshLocation();
				break;
			case 1:
				lv_near_product_list.setSelection(0);
				break;
			case 2:
				IxvilorApp.app.closeChildActivity();
				break;
			case 3:
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ IxvilorApp.app.SERVICE_PHONE_NUMBER));
				startActivity(callIntent);
				break;
			case 4:
				Intent intent = new Intent(this, MoreActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}

	private void showRemindGetLocation() {
		// Confirming retries the location fetch when a network exists. The neutral button only
		// closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.get_location_again)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (IxvilorApp.app.isNetWorkAvailable())
							refleshLocation();
						else {
							UIUtil.showToast(R.string.no_network);
						}
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Created in initObjects and registered with HttpAgent there; DownCategorieThread also passes
	 * it with its request.
	 */
	private NearRequestListener nearListener;

	class NearRequestListener implements HttpAgent.RequestListener {

		@Override
		public void doSucceed(Message msg) {
			// The message keeps the what code set by the caller, for example GETCATEGORIE, so
			// showDateHandler handles it like a direct result.
			showDateHandler.sendMessage(msg);
			Logger.d("doSucceed", "---------------");
		}

		@Override
		public void doFailed(Message msg) {
			Logger.d("doFailed", ".........");
		}
	}
}
