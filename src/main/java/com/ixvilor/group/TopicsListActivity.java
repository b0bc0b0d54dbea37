/*
 * Shows the products of one topic, passed in the launching intent, as a list with a load-more
 * footer and optionally as pins on a map. onCreate reads the topic and prepares the map, then
 * initProcess either builds the views at once from the app-wide topic cache or shows a loading
 * view and runs InitThread, which loads and/or downloads data and posts MSG_INIT_FINISHED so
 * myHandler builds the views on the UI thread. Refresh and next-page threads replace the shared
 * xml2Product field and post MSG_Topics_Products, after which myHandler dismisses the progress
 * dialog and rebinds the list. productContentIndex and curMapIndex carry the selected product
 * between the map panel, the previous/next buttons and the pin overlays, and only the selected pin
 * draws a title bubble.
 */
package com.ixvilor.group;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;
import com.ixvilor.group.mine.adapter.ProductListAdapter;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;
import com.ixvilor.group.mine.domain.Topics;
import com.ixvilor.group.mine.parser.XML2Product;
import com.ixvilor.group.mine.widget.BuyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicsListActivity extends AutoMapActivity {
	public static final int MSG_INIT_FINISHED = 1;
	public static final int MSG_Topics_Products = 0;

	private Topics topics = null;

	private ListView listView = null;
	private LinearLayout topicsContents = null;
	private FrameLayout topicsContentsLayout = null;

	private XML2Product xml2Product = null;
	private ProductListAdapter adapters = null;

	private BuyProgressDialog progressDialog = null;
	private ImageView backLayout = null;
	private ImageView refreshImageView = null;

	/**
	 * Set from SystemClock.elapsedRealtime each time a progress dialog opens; myHandler compares
	 * against it before honouring a cancel message.
	 */
	private long progressStartTick = 0;

	private ImageView tolistImageView = null;
	private ImageView tomapImageView = null;
	private RelativeLayout titleLinear = null;
	private FrameLayout mapFrameLayout = null;
	private ImageView lastImageView = null;
	private ImageView nextImageView = null;
	private LinearLayout productTitleLayout = null;
	private LinearLayout upLinearLayout = null;

	/**
	 * Zero-based position in xml2Product's product list shown in the map panel; the panel's
	 * counter displays it plus one.
	 */
	private int productContentIndex = 0;

	private boolean mapInit = false;

	private MapView mMapView = null;

	private MapController mMapController = null;
	private MyLocationOverlay mLocationOverlay = null;

	public static final int MSG_TIMER = 4;

	/**
	 * Six slots, but only slots 1 to 4 are assigned, in creatMapSubView; showProductMap maps type
	 * code 1 to slot 1, 2 to slot 2, 5 to slot 3 and any other code to slot 4.
	 */
	private Drawable[] marker = { null, null, null, null, null, null, };
	/**
	 * Product index of the highlighted pin; OverItemT.draw compares each overlay's productIndex
	 * against it to decide whether to draw the title bubble.
	 */
	private int curMapIndex = 0;
	/**
	 * Nine-patch background of the title bubble, built from pin_text in creatView and stretched
	 * per title in OverItemT.draw.
	 */
	private NinePatchDrawable patchy = null;

	private ImageView loadMoreImageView = null;
	private Toast toast = null;
	/**
	 * True while the list is showing; opening the map sets it false so onKeyDown turns the back
	 * key into a return to the list.
	 */
	private boolean backModel = true;
	private LinearLayout loadLinearLayout = null;

	/**
	 * Runs the cache and download steps off the UI thread; both checks are evaluated again here,
	 * and needLoadCacheData may first copy a cached entry into xml2Product. The delayed
	 * MSG_INIT_FINISHED hands control back to myHandler, which builds the views only after this
	 * data is in place.
	 */
	class InitThread extends Thread {

		@Override
		public void run() {

			if (needLoadCacheData()) {
				loadCacheData();
			}
			if (needDownloadData()) {
				downloadData();
			}

			Message msg = new Message();
			msg.what = MSG_INIT_FINISHED;
			msg.obj = null;
			myHandler.sendMessageDelayed(msg, 100);
		}

	}

	/**
	 * Returns false for every action, so the MapView still receives and handles all touches
	 * itself.
	 */
	View.OnTouchListener mapTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				return false;

			}

			return false;
		}
	};

	/**
	 * Cancels the previous toast first so repeated taps replace the message instead of queueing
	 * several.
	 */
	private void showTost() {

		Activity activity = IxvilorApp.app
				.getActivity(TopicsListActivity.class);

		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Message code 0 runs onTimer unless the activity is already destroyed; other codes are
	 * ignored.
	 */
	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (isDestroyed())
				return;
			switch (msg.what) {
			case 0:
				onTimer();
				break;
			}

		}
	};

	/**
	 * Toast and timer are stopped before super.onDestroy so no timer task runs against a finished
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		if (timerLoad != null) {
			timerLoad.cancel();
			timerLoad = null;
		}
		timerTaskLoad = null;

		ProductListAdapter.setNull();
		super.onDestroy();
	}

	// 当Activity不可见的时候停止刷新
	@Override
	public void onPause() {
		// Errors from the location overlay are swallowed so that super.onPause always runs.
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.disableMyLocation();
				mLocationOverlay.disableCompass();// 关闭指南针
			}
		} catch (Exception e) {

		}
		super.onPause();
	}

	// 重新显示到最前时
	@Override
	public void onResume() {
		// Same pattern as onPause: location and compass are restarted, and any error is swallowed
		// so super.onResume always runs.
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.enableMyLocation();
				mLocationOverlay.enableCompass();// 打开指南针
			}
		} catch (Exception e) {

		}
		super.onResume();

	}

	/**
	 * Receives the progress dialog's cancel message and the worker threads' results. A cancel only
	 * closes the dialog once more than 60 seconds have passed since progressStartTick (a cancel at
	 * 45 s leaves it open); every other message dismisses the dialog first, even when the activity
	 * is already destroyed.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == BuyProgressDialog.MSG_CANCEL) {
				// 到了时间，还没出来数据，放弃吧
				if ((SystemClock.elapsedRealtime() - progressStartTick) > 60 * 1000) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				return;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (isDestroyed()) {
				return;
			}

			switch (msg.what) {

			// After rebinding, a non-empty result stops here; only a missing or empty result
			// reaches the offline check, which shows a toast and resets the map panel and centre
			// to the first product.
			case MSG_Topics_Products:
				setTopicsProductList();
				if (xml2Product != null) {
					// 有可能观察者先展示了，但是数据也刚好下载下来了，不用提示
					if (xml2Product.getSize() != 0) {
						break;
					}
				}

				if (!IxvilorApp.app.isNetWorkAvailable()) {
					String mString = getString(R.string.no_net);
					Toast mToast = Toast.makeText(IxvilorApp.app, mString,
							Toast.LENGTH_SHORT);
					mToast.show();

					productContentIndex = 0;
					setMapProductContent(productContentIndex);
					curMapIndex = productContentIndex;
					centerMap();

				}

				break;
			// Views are created here, on the UI thread, after InitThread has filled xml2Product;
			// hideLoadView then makes the map button clickable.
			case MSG_INIT_FINISHED:
				showProductView();
				hideLoadView();

				break;
			default:
				break;
			}
		}

	};

	/**
	 * Read from the extras; when true, both the back button and the back key open IndexActivity
	 * before finishing.
	 */
	private boolean isTopFromService = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.topicslist);

		// The intent must carry a "topics" extra: the title, cache lookups and every download
		// dereference topics.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			topics = (Topics) bundle.get("topics");
			isTopFromService = bundle.getBoolean("isTopFromService", false);
		}

		loadLinearLayout = (LinearLayout) findViewById(R.id.topicsLoadLinearLayout);
		loadImageView = (ImageView) findViewById(R.id.topicsLoadimageview);

		tomapImageView = (ImageView) findViewById(R.id.topics_tomap);
		// Kept unclickable until hideLoadView, so the map cannot be opened before the list views
		// and data exist.
		tomapImageView.setClickable(false);
		TextView titleTextView = (TextView) findViewById(R.id.topics_title);
		titleTextView.setText(topics.getName());

		mMapView = (MapView) findViewById(R.id.topics_list_map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(12);

		// If the overlay cannot be created it stays null; onPause, onResume and the my-location
		// button check for that.
		try {
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
		} catch (Exception e) {

		}
		mMapView.setOnTouchListener(mapTouchListener);
		mapFrameLayout = (FrameLayout) findViewById(R.id.mapFrameLayout);
		// The map stays hidden until the map button is tapped.
		mapFrameLayout.setVisibility(View.GONE);

		initProcess();

	}

	/**
	 * A null product is ignored; otherwise the product is stored as the app's current product and
	 * the topic name travels as an extra, with request code 0.
	 */
	private void showProduct(Product product) {
		if (product == null)
			return;
		IxvilorApp.app.curProduct = product;
		Intent detailIntent = new Intent(TopicsListActivity.this,
				ProductActivity.class);
		detailIntent.putExtra("topics_name", topics.getName());

		startActivityForResult(detailIntent, 0);
	}

	/**
	 * Must run before setTopicsProductList, which reads listView and topicsContents; the list
	 * starts with an empty adapter.
	 */
	private void createTabContents() {
		LinearLayout normalLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.product_list_normal, null);

		listView = (ListView) normalLayout
				.findViewById(R.id.product_list_normal_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the item through parent.getAdapter() rather than the field, because once a
				// footer is added the ListView wraps the adapter and positions refer to the
				// wrapper.
				Product pro = (Product) parent.getAdapter().getItem(position);
				IxvilorApp.app.curChannelIndex = 7;
				if (IxvilorApp.app.xml2ProductMap == null) {
					IxvilorApp.app.xml2ProductMap = new HashMap<String, XML2Product>();
				}
				// Publishes the current list in the app-wide map under "topics" and sets the
				// channel index to 7 before either screen opens.
				IxvilorApp.app.xml2ProductMap.put("topics", xml2Product);

				if (!pro.hasSub()) {
					showProduct(pro);
				} else {
					// 有子商品的话，打开子商品列表
					String dUrl = pro.getDurl();
					// Products with sub-items open ProductListActivity2 with a bundle, stored
					// under the extra "url", holding the detail URL, name, current page, page
					// total and type 0.
					Bundle mBundle = new Bundle();
					mBundle.putString("url", dUrl);
					mBundle.putString("name", pro.getName());
					mBundle.putInt("curPage", xml2Product.getCurPage());
					mBundle.putInt("curTotal", xml2Product.getCuttotal());
					mBundle.putInt("type", 0);
					Intent mIntent = new Intent(TopicsListActivity.this,
							ProductListActivity2.class);
					mIntent.putExtra("url", mBundle);
					startActivity(mIntent);

				}
			}
		});

		topicsContentsLayout.addView(normalLayout);
		topicsContents = normalLayout;

		adapters = new ProductListAdapter(TopicsListActivity.this);
		listView.setAdapter(adapters);
	}

	/**
	 * The inflated layout's first child is cast to Button, and its click runs onViewMore.
	 */
	private View getNewViewMore() {
		LinearLayout viewMore = (LinearLayout) getLayoutInflater().inflate(
				R.layout.product_comm_more, null);

		Button btnMore = (Button) viewMore.getChildAt(0);
		btnMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onViewMore();
			}
		});

		return viewMore;
	}

	/**
	 * The toast appears only when a ProductListActivity2 instance is registered and the network is
	 * down; in every other case, including offline with no such activity, the dialog opens and the
	 * next-page thread starts.
	 */
	public void onViewMore() {
		if (IxvilorApp.app.getActivity(ProductListActivity2.class) != null
				&& !IxvilorApp.app.isNetWorkAvailable()) {
			Toast.makeText(TopicsListActivity.this, getString(R.string.try_connect),
					Toast.LENGTH_SHORT).show();
		} else {
			showProgressDialog();
			new GetTopicsProductsMoreDataThread().start();
		}
	}

	/**
	 * Any open dialog is dismissed first so at most one exists; myHandler is handed to the dialog,
	 * and that is where BuyProgressDialog.MSG_CANCEL is handled.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg = getResources().getString(R.string.get_more_product);

		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(
				this /* 上下文 */,
				msg, myHandler);
	}

	/**
	 * 设置商品列表
	 * */
	private void setTopicsProductList() {
		// Footer presence is tracked in the list's tag: non-null means a footer is attached. On
		// page 1 of 3 the footer and load-more icon are shown; on page 3 of 3 both are removed.
		if (xml2Product != null) {
			int cuttotal = xml2Product.getCuttotal();
			int curPage = xml2Product.getCurPage();

			if (curPage < cuttotal) {
				loadMoreImageView.setVisibility(View.VISIBLE);
				if (listView.getTag() == null) {
					// The adapter is discarded when the footer is first added so a fresh one is
					// set after addFooterView, as older ListView versions wrap footers only when
					// they are added before setAdapter.
					adapters = null;

					View viewMore = getNewViewMore();
					listView.addFooterView(viewMore);

					listView.setTag(viewMore);
				}
			} else {
				loadMoreImageView.setVisibility(View.GONE);
				if (listView.getTag() != null) {
					listView.removeFooterView((View) listView.getTag());
					listView.setTag(null);
				}
			}
			if (adapters == null) {
				adapters = new ProductListAdapter(TopicsListActivity.this,
						xml2Product.getProducts());
				listView.setAdapter(adapters);
			} else {
				adapters.setList(xml2Product.getProducts());
			}
			// The empty-list image is shown when the product list is null or has no items.
			ImageView noDataImageView = (ImageView) topicsContents
					.findViewById(R.id.noDataListBack);
			if (xml2Product.getProducts() == null
					|| xml2Product.getSize() <= 0) {
				noDataImageView.setVisibility(View.VISIBLE);
			} else {
				noDataImageView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Downloads page 1 again; the panel index is reset on the UI thread while the worker runs.
	 */
	private void reloadData() {

		showProgressDialogDialog();
		new GetTopicsProductsDataThread().start();
		productContentIndex = 0;
	}

	private void showProgressDialogDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		String msg;
		// When the user has a city, its name is formatted into the message; otherwise the raw
		// string is used.
		if (IxvilorApp.app.userInfo.getCity() != null) {

			msg = String.format(getResources().getString(R.string.gourp_ing),
					IxvilorApp.app.userInfo.getCity().getName());
		} else {
			msg = getResources().getString(R.string.gourp_ing);
		}

		progressStartTick = SystemClock.elapsedRealtime();
		progressDialog = IxvilorApp.showBuyProgressDialog(
				this /* 上下文 */,
				msg, myHandler);
	}

	/**
	 * Replaces xml2Product with page 1 of the topic from the network, then posts
	 * MSG_Topics_Products after 500 ms so myHandler rebinds the list.
	 */
	class GetTopicsProductsDataThread extends Thread {
		public GetTopicsProductsDataThread() {
		}

		@Override
		public void run() {

			xml2Product = IxvilorApp.app.downTopicsProductList(topics.getUrl(),
					"1");

			myHandler.sendEmptyMessageDelayed(MSG_Topics_Products, 500);
		}

	}

	/**
	 * Runs on every map opening, but the mapInit guard limits the listener and marker setup to the
	 * first call.
	 */
	private void creatMapSubView() {
		if (mapInit == false) {
			mapInit = true;

			productContentIndex = 0;
			setMapProductContent(productContentIndex);

			tolistImageView = (ImageView) findViewById(R.id.topics_tolist);
			tolistImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (toast != null) {
						toast.cancel();
						toast = null;
					}

					mapFrameLayout.setVisibility(View.GONE);
					topicsContentsLayout.setVisibility(View.VISIBLE);
					titleLinear.setVisibility(View.VISIBLE);
				}
			});

			lastImageView = (ImageView) findViewById(R.id.lastImageView);
			lastImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// curMapIndex is set before the branch check, so both branches leave the same
					// value; a product without branch addresses has no pin, so a toast is shown
					// and centerMap finds no overlay to centre on.
					if (productContentIndex > 0) {
						productContentIndex--;
						setMapProductContent(productContentIndex);
						curMapIndex = productContentIndex;

						if (xml2Product.getProducts().get(productContentIndex)
								.getBranchAddressList().size() > 0) {
							curMapIndex = productContentIndex;
						} else {
							showTost();
						}

						centerMap();
					}
				}
			});

			nextImageView = (ImageView) findViewById(R.id.nextImageView);
			nextImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (xml2Product == null) {
						return;
					}
					// With 10 products, indexes 0 to 8 step forward; at index 9 the next page is
					// requested only if the load-more icon is visible, meaning the current page is
					// below the page total.
					if (productContentIndex < xml2Product.getSize() - 1) {
						productContentIndex++;
						setMapProductContent(productContentIndex);
						curMapIndex = productContentIndex;

						if (xml2Product.getProducts().get(productContentIndex)
								.getBranchAddressList().size() > 0) {
							curMapIndex = productContentIndex;
						} else {
							showTost();
						}

						centerMap();
					} else {
						// 列表底 如果能下一页，就下一页
						// 判断是否需要翻页
						if (loadMoreImageView.getVisibility() == View.VISIBLE) {
							onViewMore();
						}
					}
				}
			});

			// Bounds are set to each drawable's intrinsic size so boundCenterBottom can later
			// shift them to sit on the pin's point.
			marker[1] = getResources().getDrawable(R.drawable.pin_type1);
			marker[1].setBounds(0, 0, marker[1].getIntrinsicWidth(),
					marker[1].getIntrinsicHeight());

			marker[2] = getResources().getDrawable(R.drawable.pin_type2);
			marker[2].setBounds(0, 0, marker[2].getIntrinsicWidth(),
					marker[2].getIntrinsicHeight());

			marker[3] = getResources().getDrawable(R.drawable.pin_type3);
			marker[3].setBounds(0, 0, marker[3].getIntrinsicWidth(),
					marker[3].getIntrinsicHeight());

			marker[4] = getResources().getDrawable(R.drawable.pin_type0);
			marker[4].setBounds(0, 0, marker[4].getIntrinsicWidth(),
					marker[4].getIntrinsicHeight());

			View myLocationView = findViewById(R.id.myLocation);
			myLocationView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The map animates only when the location overlay exists and already has a
					// fix.
					if (mMapController != null && mLocationOverlay != null
							&& mLocationOverlay.getMyLocation() != null) {
						mMapController.animateTo(mLocationOverlay
								.getMyLocation());
					}
				}
			});

		}
	}

	/**
	 * Does nothing when there are no products; otherwise index must be between 0 and size minus 1.
	 * The Product is stored in each view's tag so the click listeners can read it back, and index
	 * 2 of 10 products shows "3/10".
	 */
	public void setMapProductContent(int index) {
		if (xml2Product == null || xml2Product.getSize() <= 0) {
			return;
		}

		upLinearLayout = (LinearLayout) findViewById(R.id.upLayout);
		upLinearLayout.setTag(xml2Product.getProducts().get(index));
		upLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Product product = (Product) v.getTag();
				showProduct(product);
			}
		});

		productTitleLayout = (LinearLayout) findViewById(R.id.productTitleLayout);
		productTitleLayout.setTag(xml2Product.getProducts().get(index));
		productTitleLayout.setVisibility(View.VISIBLE);
		productTitleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Product product = (Product) v.getTag();
				showProduct(product);
			}
		});

		TextView productTitleTextView = (TextView) findViewById(R.id.productTitle);
		productTitleTextView
				.setText(xml2Product.getProducts().get(index).getMultipagetitle());

		TextView productContentIndexTextView = (TextView) findViewById(R.id.productContentIndex);
		productContentIndexTextView.setText((index + 1) + "/"
				+ xml2Product.getSize());

	}

	/**
	 * Called from an overlay tap: both indexes follow the tapped product, then the panel and
	 * centre are updated.
	 */
	private void onTapProduct(int index) {
		curMapIndex = index;
		productContentIndex = curMapIndex;
		setMapProductContent(productContentIndex);
		centerMap();
	}

	public int getProductContentIndex() {
		return productContentIndex;
	}

	/**
	 * Besides deciding, copies any cached entry for the topic URL from topicsCuttotal into
	 * xml2Product; returns true when nothing or an empty list is available.
	 */
	private boolean needLoadCacheData() {
		if (IxvilorApp.app.topicsCuttotal != null
				&& IxvilorApp.app.topicsCuttotal.get(topics.getUrl()) != null) {
			xml2Product = IxvilorApp.app.topicsCuttotal.get(topics.getUrl());
		}

		if (xml2Product == null || xml2Product.getSize() == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A non-empty list defers to refreshCompareTime for the topic URL; a missing or empty list
	 * always returns true.
	 */
	private boolean needDownloadData() {

		if (IxvilorApp.app.topicsCuttotal != null
				&& IxvilorApp.app.topicsCuttotal.get(topics.getUrl()) != null) {
			xml2Product = IxvilorApp.app.topicsCuttotal.get(topics.getUrl());
		}

		if (xml2Product != null) {
			if (xml2Product.getSize() != 0)
				return IxvilorApp.app.refreshCompareTime(topics.getUrl());
		}
		return true;
	}

	/**
	 * Builds the list screen after data is ready. The second character of the topic type decides
	 * the map button: "0" hides it, "1" shows it, and a shorter type or another character leaves
	 * the layout's default.
	 */
	private void creatView() {

		titleLinear = (RelativeLayout) findViewById(R.id.title);
		backLayout = (ImageView) findViewById(R.id.topics_back);
		backLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTopFromService) {
					Intent buyIntent = new Intent(TopicsListActivity.this,
							IndexActivity.class);
					startActivity(buyIntent);
				}
				TopicsListActivity.this.finish();
			}
		});

		topicsContentsLayout = (FrameLayout) findViewById(R.id.topicsContents);
		topicsContentsLayout.setVisibility(View.VISIBLE);

		if (topics.getType().length() > 1) {
			if (topics.getType().substring(1, 2).equals("0")) {
				tomapImageView.setVisibility(View.GONE);
			} else if (topics.getType().substring(1, 2).equals("1")) {
				tomapImageView.setVisibility(View.VISIBLE);
			}
		}

		tomapImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				creatMapSubView();
				backModel = false;

				mapFrameLayout.setVisibility(View.VISIBLE);
				topicsContentsLayout.setVisibility(View.INVISIBLE);
				titleLinear.setVisibility(View.GONE);

				productContentIndex = 0;
				setMapProductContent(productContentIndex);
				showProductMap();
			}
		});
		refreshImageView = (ImageView) findViewById(R.id.topics_refresh);
		refreshImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 刷新
				reloadData();
			}
		});

		loadMoreImageView = (ImageView) findViewById(R.id.topics_loadMoreImageView);
		loadMoreImageView.setVisibility(View.GONE);
		loadMoreImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 加载更多
				onViewMore();
			}
		});

		createTabContents();
		Bitmap bmpBack = BitmapFactory.decodeResource(getResources(),
				R.drawable.pin_text);
		byte[] chunk = bmpBack.getNinePatchChunk();
		patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);
		// Last step because it needs listView, topicsContents and loadMoreImageView, which are all
		// set above.
		setTopicsProductList();
	}

	private void loadCacheData() {
		xml2Product = IxvilorApp.app.loadTopicsProductList(topics.getUrl());
	}

	/**
	 * Downloads page 1 only when refreshCompareTime for the topic URL returns true; otherwise
	 * xml2Product keeps what the cache provided.
	 */
	private void downloadData() {
		if (IxvilorApp.app.refreshCompareTime(topics.getUrl())) {
			xml2Product = IxvilorApp.app.downTopicsProductList(topics.getUrl(),
					"1");
		}
	}

	@Override
	public void hideLoadView() {
		loadLinearLayout.setVisibility(View.GONE);
		tomapImageView.setClickable(true);
		super.hideLoadView();
	}

	private void showProductView() {
		creatView();
	}

	/**
	 * The || short-circuits: when cache loading is needed, needDownloadData is not evaluated here.
	 * With fresh cached data the views are built synchronously with no thread.
	 */
	private void initProcess() {
		// 没缓存数据，或者需要更新数据，那么显示建立loadview。
		if (needLoadCacheData() || needDownloadData()) {
			showLoadView();
			new InitThread().start();
		} else {
			hideLoadView();
			showProductView();
		}

	}

	/**
	 * A page below 1 is treated as 1. On page 2 of 3 the thread fetches page "3" and posts
	 * MSG_Topics_Products; on page 3 of 3 nothing is fetched and no message is posted.
	 */
	class GetTopicsProductsMoreDataThread extends Thread {
		public GetTopicsProductsMoreDataThread() {
		}

		@Override
		public void run() {

			int cuttotal = 0;
			int curPage = 0;
			if (xml2Product != null) {
				cuttotal = xml2Product.getCuttotal();
				curPage = xml2Product.getCurPage();
			}
			if (curPage < 1) {
				curPage = 1;
			}

			if (curPage + 1 <= cuttotal) {
				curPage++;
				xml2Product = IxvilorApp.app.downTopicsProductList(
						topics.getUrl(), String.valueOf(curPage));
				myHandler.sendEmptyMessageDelayed(MSG_Topics_Products, 500);
			}

		}

	}

	/** Back key: opens the home screen when started from a service, otherwise leaves the map view */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts (repeat count 0); the first two branches consume the key by
		// returning true.
		boolean ret = true;
		if (isTopFromService && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent buyIntent = new Intent(TopicsListActivity.this,
					IndexActivity.class);
			startActivity(buyIntent);
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && !backModel) {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}

			mapFrameLayout.setVisibility(View.GONE);
			topicsContentsLayout.setVisibility(View.VISIBLE);
			titleLinear.setVisibility(View.VISIBLE);
			backModel = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Rebuilds the overlays: slot 0 is the location overlay, then one OverItemT per product with
	 * at least one branch, using its first branch. The loop runs from the last product to the
	 * first, so the first product's pin is added last, drawn on top and used as the centre.
	 */
	public void showProductMap() {
		curMapIndex = 0;
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(mLocationOverlay);
		List<Product> mapData = null;
		if (xml2Product != null) {
			mapData = xml2Product.getProducts();
		}

		if (mapData == null || mapData.size() == 0) {
			return;
		}

		for (int i = mapData.size() - 1; i >= 0; i--) {
			Product product = mapData.get(i);

			if (product.getBranchAddressList().size() > 0) {
				ArrayList<ProductRetailerBranch> listRetailer = product
						.getBranchAddressList();

				if (listRetailer.size() != 0) {
					ProductRetailerBranch retailerBranch = listRetailer.get(0);
					Drawable markerDrawable = null;

					switch ((int) product.getTypeCode()) {
					case 1:
						markerDrawable = marker[1];
						break;
					case 2:
						markerDrawable = marker[2];
						break;
					case 5:
						markerDrawable = marker[3];
						break;
					default:
						markerDrawable = marker[4];
						break;
					}

					// Latitude and longitude are strings parsed as doubles (a non-numeric value
					// throws NumberFormatException) and scaled to integer microdegrees, e.g. 39.9
					// becomes 39900000.
					double lat = Double.valueOf(retailerBranch.getLat())
							.doubleValue();
					double lon = Double.valueOf(retailerBranch.getLon())
							.doubleValue();
					GeoPoint pt = new GeoPoint((int) (lat * 1000000),
							(int) (lon * 1000000));
					mMapView.getOverlays().add(
							new OverItemT(i, markerDrawable, pt,
									retailerBranch.getName()));
				}
			}
		}

		// Only centres when at least one pin exists beyond the location overlay; the last overlay
		// belongs to the lowest product index with a pin.
		if (mMapView.getOverlays().size() > 1) {

			OverItemT item = (OverItemT) mMapView.getOverlays().get(
					mMapView.getOverlays().size() - 1);
			mMapController.setCenter(item.pt);
		}
	};

	/**
	 * Skips slot 0, the location overlay, and moves the matching pin to the end of the list so it
	 * draws above the others, then centres on it; with no matching pin the map is left unchanged.
	 */
	private void centerMap() {
		if (mMapView.getOverlays().size() > 1) {
			for (int i = 1; i < mMapView.getOverlays().size(); i++) {

				OverItemT item = (OverItemT) mMapView.getOverlays().get(i);
				if (item.productIndex == curMapIndex) {
					mMapView.getOverlays().remove(item);
					mMapView.getOverlays().add(item);
					mMapController.setCenter(item.pt);

					break;
				}
			}
		}

	}

	/**
	 * Each instance holds exactly one item, and productIndex links it back to the product list.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		public GeoPoint pt;// 可以设置其他变量，如商家信息等，以便后面用到。
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		public int productIndex = 0;

		// SDK中的Drawable覆盖物类似于经典的地图API-覆盖物的带箭头的图标方法，用Drawable画出一个图标覆盖在地图某个位置之上。
		public OverItemT(int index, Drawable marker, GeoPoint pt, String text) {
			// boundCenterBottom shifts the marker's bounds so the bottom centre of the image sits
			// on the point.
			super(boundCenterBottom(marker));// 设置覆盖物在地图上的位置
			// 在地图上放置各种Drawable覆盖物的时候，需要定位到Drawable物的中心下部。
			this.productIndex = index;
			this.pt = pt;
			this.marker = marker;
			GeoList.add(new OverlayItem(pt, text, ""));// 位置，标题，说明
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		/**
		 * Tapping the item selects its product through onTapProduct and consumes the tap.
		 */
		@Override
		protected boolean onTap(int i) {

			onTapProduct(productIndex);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		/**
		 * Pins other than the selected one draw only their marker. For the selected one the bubble
		 * is drawn first and the marker over it.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// 只给当前选中的商品画标题
			if (productIndex != curMapIndex) {
				super.draw(canvas, mapView, false);
				boundCenterBottom(marker);
				return;
			}

			Projection projection = mapView.getProjection();

			for (int index = size() - 1; index >= 0; index--) { // 遍历GeoList
				OverlayItem overLayItem = getItem(index); // 得到给定索引的item
				String title = overLayItem.getTitle();
				// 把经纬度变换到相对于MapView左上角的屏幕像素坐标
				Point point = projection.toPixels(overLayItem.getPoint(), null);

				// text
				Paint paintText = new Paint();
				paintText.setAntiAlias(true);

				paintText.setTextSize(14);
				paintText.setColor(Color.WHITE);

				int textWidth = (int) paintText.measureText(title);
				FontMetrics fontMetrics = paintText.getFontMetrics();
				int textHeight = (int) Math.abs(fontMetrics.descent - fontMetrics.ascent);
				int textBase = (int) Math.abs(fontMetrics.ascent);

				Resources r = getResources();
				float scaleHeight = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
				int marginLeft = 5;
				int marginRight = 5;

				Point backPoint = new Point();
				float moveLeft = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
				// The bubble's left edge is the marker's width minus 32 dp to the right of the
				// point, and its top is the marker's height above the point, the top of the
				// marker.
				backPoint.x = point.x + marker.getIntrinsicWidth()
						- (int) moveLeft;
				backPoint.y = point.y - marker.getIntrinsicHeight();

				Rect scaleRect = new Rect();
				scaleRect.left = backPoint.x;
				scaleRect.top = backPoint.y;
				// The width fits the title plus 5 px padding on each side, and the height is a
				// fixed 28 dp.
				scaleRect.right = scaleRect.left + marginLeft + textWidth
						+ marginRight;
				scaleRect.bottom = scaleRect.top + (int) scaleHeight;
				patchy.setBounds(scaleRect);

				patchy.draw(canvas);

				Point textPoint = new Point();
				textPoint.x = backPoint.x + marginLeft;
				// Centres the text vertically: with a 56 px bubble, text height 16 and ascent 13,
				// the baseline is at top plus 20 plus 13, i.e. top plus 33.
				textPoint.y = backPoint.y + (int) ((scaleHeight - textHeight)
						/ 2) + textBase;

				canvas.drawText(title, textPoint.x, textPoint.y, paintText);

			}

			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
		}

	}

}
