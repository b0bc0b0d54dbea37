/*
 * Puts a pin on the map for each product in IxvilorApp.app.simPros with positive coordinates, plus
 * an overlay for the user's own location. Each pin is a MyPoiOverlay given showDataHandler; the
 * overlay posts messages to re-center the map, show the loading view, or deliver a loaded Product.
 * A delivered product opens ProductActivity only if enterProductDesc is still set, so pressing
 * back during loading clears the flag and a product that arrives later is dropped. Location
 * updates are turned on in onResume and off in onPause.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.location.MyPoiOverlay;
import com.ixvilor.group.mine.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页地图模式：IxvilorApp.app.simPros 里每个有坐标的团购一个图钉，点图钉弹出团购，点团购打开商品
 */
public class IndexMapActivity extends AutoMapActivity {
	/**
	 * 点了弹出框里的团购，正在加载商品；返回键可取消
	 */
	public boolean enterProductDesc = false;

	private MapView mMapView;
	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	private LinearLayout loadLinearLayout;
	private List<MyPoiOverlay> myPoiOverlays = new ArrayList<MyPoiOverlay>();
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

	/**
	 * Ignores every message once the activity is destroyed, since the overlays' loads can finish
	 * after the screen closes.
	 */
	private Handler showDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case MyPoiOverlay.SHOWDATEAFTERPOP:
				if (IxvilorApp.app.indexMapCurrentGeoPoint != null) {
					mMapController.animateTo(IxvilorApp.app.indexMapCurrentGeoPoint);
				}
				break;
			case MyPoiOverlay.SHOWDATAVIEW:
				showLoadView();
				break;
			case MyPoiOverlay.SHOWPRODUCT:
				hideLoadView();
				Product pro = (Product) msg.obj;
				// A null product means the load failed: show a toast and clear the flag so the
				// next tap can start over.
				if (pro == null) {
					UIUtil.showToast(R.string.getmorepro_wrong);
					enterProductDesc = false;
				} else if (enterProductDesc) {
					enterProductDesc = false;
					IxvilorApp.app.curProduct = pro;
					Intent intent = new Intent(IndexMapActivity.this, ProductActivity.class);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_map);

		TextView titleView = (TextView) findViewById(R.id.index_map_title);
		String titleName = getIntent().getStringExtra("titleName");
		if (titleName != null) {
			titleView.setText(titleName);
		}
		ImageView back = (ImageView) findViewById(R.id.index_map_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		loadLinearLayout = (LinearLayout) findViewById(R.id.index_map_loading);
		loadImageView = (ImageView) findViewById(R.id.index_map_loading_img);

		mMapView = (MapView) findViewById(R.id.index_map_view);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// Initial zoom of 13 before any pin sets the center.
		mMapController.setZoom(13);
		// If the location overlay cannot be created, mLocationOverlay stays null and the
		// my-location button, onResume and onPause all skip it.
		try {
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
			mMapView.getOverlays().add(mLocationOverlay);
		} catch (Exception e) {
		}

		View myLocationView = findViewById(R.id.index_map_mylocation);
		myLocationView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLocationOverlay != null && mLocationOverlay.getMyLocation() != null) {
					mMapController.animateTo(mLocationOverlay.getMyLocation());
				}
			}
		});

		showMap();
	}

	/**
	 * 每个有坐标的团购一个图钉，地图中心放在第一个图钉上
	 */
	private void showMap() {
		List<SimpleProduct> pros = IxvilorApp.app.simPros;
		if (pros != null) {
			for (int i = 0; i < pros.size(); i++) {
				SimpleProduct sp = pros.get(i);
				// Both coordinates start at 0, so a missing or unparseable value leaves 0 and the
				// product is skipped by the next check.
				double lat = 0, lon = 0;
				try {
					lat = Double.valueOf(sp.getLat());
					lon = Double.valueOf(sp.getLon());
				} catch (Exception e) {
				}
				// Negative latitudes or longitudes are skipped too, not only zero.
				if (lat <= 0 || lon <= 0) {
					continue;
				}
				// GeoPoint takes microdegrees: a latitude of 39.9 becomes 39900000, with the cast
				// truncating any fraction.
				GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				geoPoints.add(point);
				List<PoiItem> poiItems = new ArrayList<PoiItem>();
				// The PoiItem id is the index in simPros, not in geoPoints, so skipped products
				// leave gaps in the ids.
				poiItems.add(new PoiItem("" + i, point, sp.getTitle(), ""));
				Drawable marker = getResources().getDrawable(R.drawable.pin_type0);
				// Each pin gets its own drawable with bounds set to its intrinsic size, which the
				// overlay needs to draw and hit-test the marker.
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
				MyPoiOverlay overlay = new MyPoiOverlay(this, marker, poiItems, sp, showDataHandler, true);
				overlay.addToMap(mMapView);
				myPoiOverlays.add(overlay);
			}
		}
		// The map is centered on the first valid pin; with no valid pins a toast says there is no
		// map data.
		if (geoPoints.size() > 0) {
			mMapController.setCenter(geoPoints.get(0));
		} else {
			UIUtil.showToast(R.string.no_map_info);
		}
	}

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

	@Override
	public void onResume() {
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.enableMyLocation();
			}
		} catch (Exception e) {
		}
		// Coming back, for example from ProductActivity, clears any pending open and hides the
		// loading view.
		enterProductDesc = false;
		hideLoadView();
		super.onResume();
	}

	@Override
	public void onPause() {
		try {
			if (mLocationOverlay != null) {
				mLocationOverlay.disableMyLocation();
			}
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 正在加载商品时，返回键只取消打开商品
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && enterProductDesc) {
			hideLoadView();
			enterProductDesc = false;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		hideLoadView();
		// Popup windows are closed before the activity goes away so none stays attached to a
		// finished window.
		for (MyPoiOverlay overlay : myPoiOverlays) {
			overlay.closePopupWindow();
		}
		myPoiOverlays.clear();
		super.onDestroy();
	}
}
