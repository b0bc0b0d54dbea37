/*
 * Shows a merchant's branches on a map, one pin per branch, from a list passed in the intent, and
 * steps through them one at a time. Each branch gets its own OverItemT overlay whose index is its
 * list position. showCurPage sets curPage, updates the address and page text, raises that overlay
 * to the top and centres the map on it. Only the overlay that matches curPage draws its name on a
 * stretchable label. The call, SMS and route buttons all act on the branch at curPage, and both
 * pin taps and the paging buttons go through showCurPage.
 */
package com.ixvilor.group;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Projection;
import com.ixvilor.group.mine.domain.ProductRetailerBranch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图方式查看商户的分店。
 * 
 */
public class RetailMapActivity extends AutoMapActivity {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private MyLocationOverlay mLocationOverlay = null;
	/**
	 * Branches passed in by the caller; a branch's position in this list is its page number and
	 * its overlay's index.
	 */
	private ArrayList<ProductRetailerBranch> listRetailer = null;
	private Drawable marker = null;
	private int retailType = 0;
	/**
	 * Position of the branch shown in the page bar; the call, SMS and route buttons and the label
	 * drawing all read it.
	 */
	private int curPage = 0;
	/**
	 * Stretchable background for the name label, built from the pin_text nine-patch chunk at the
	 * end of onCreate.
	 */
	private NinePatchDrawable patchy = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retail_map);
		// 点击返回列表
		View btn = findViewById(R.id.tolist);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 点击当前位置
		btn = findViewById(R.id.myLocation);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMapController != null && mLocationOverlay != null && mLocationOverlay.getMyLocation() != null) {
					mMapController.animateTo(mLocationOverlay.getMyLocation());
				}
			}
		});

		// 拨打电话
		btn = findViewById(R.id.retail_map_btn_call);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCall();
			}
		});

		// 发送短信
		btn = findViewById(R.id.retail_map_btn_sms);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSms();
			}
		});

		// 显示路线
		btn = findViewById(R.id.retail_map_btn_route);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onRoute();
			}
		});

		// 向前翻页
		btn = findViewById(R.id.retail_map_page_prev);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrevPage();
			}
		});

		// 向后翻页
		btn = findViewById(R.id.retail_map_page_next);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goNextPage();
			}
		});

		mMapView = (MapView) findViewById(R.id.retail_map_view);
		// 允许缩放
		mMapView.setBuiltInZoomControls(true);
		// 获得地图控制器并设置缩放级别
		mMapController = mMapView.getController();
		mMapController.setZoom(12);
		// 加上自己的位置游标
		mLocationOverlay = new MyLocationOverlay(this, mMapView);
		// 第一次定位完成后通知handler
		mLocationOverlay.runOnFirstFix(new Runnable() {

			@Override
			public void run() {
				handler.sendMessage(Message.obtain(handler, 1002));
			}
		});
		// The location overlay is added first, so it sits at position 0 of the overlay list, and
		// showCurPage relies on this.
		mMapView.getOverlays().add(mLocationOverlay);

		// 传入的参数
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String strType = extras.getString("retail_type");
			if (strType != null && strType.length() > 0) {
				retailType = Integer.valueOf(strType);
			}

			String strPage = extras.getString("page_index");
			if (strPage != null && strPage.length() > 0) {
				curPage = Integer.valueOf(strPage);
			}

			Serializable obj = extras.getSerializable("retail_list");
			if (obj != null) {
				listRetailer = (ArrayList<ProductRetailerBranch>) obj;
			}
		}

		// 指示物
		switch (retailType) {
		case 1:
			marker = getResources().getDrawable(R.drawable.pin_type1);
			break;
		case 2:
			marker = getResources().getDrawable(R.drawable.pin_type2);
			break;
		case 5:
			marker = getResources().getDrawable(R.drawable.pin_type3);
			break;
		default:
			marker = getResources().getDrawable(R.drawable.pin_type0);
			break;
		}
		// The pin needs bounds at its own size before boundCenterBottom in OverItemT can anchor
		// its bottom centre on the point.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// With no branches the map shows only the user's position, and the label background is
		// never built.
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		// 增加指示物
		for (int i = listRetailer.size() - 1; i >= 0; --i) {
			ProductRetailerBranch pb = listRetailer.get(i);
			double lat = Double.valueOf(pb.getLat());
			double lon = Double.valueOf(pb.getLon());
			GeoPoint geo = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
			mMapView.getOverlays().add(new OverItemT(i, marker, geo, pb.getName()));
		}

		// 显示当前页
		showCurPage(curPage);

		Bitmap bmpBack = BitmapFactory.decodeResource(getResources(), R.drawable.pin_text);
		byte[] chunk = bmpBack.getNinePatchChunk();

		// The nine-patch chunk tells the drawable which parts stretch, so the background can widen
		// to fit each name.
		patchy = new NinePatchDrawable(bmpBack, chunk, new Rect(), null);
	}

	@Override
	public void onPause() {
		// Location and compass updates run only while the screen is visible; onResume restarts
		// them and ignores any error in doing so.
		mLocationOverlay.disableMyLocation();
		mLocationOverlay.disableCompass();
		super.onPause();
	}

	@Override
	public void onResume() {
		try {
			mLocationOverlay.enableMyLocation();
			mLocationOverlay.enableCompass();
		} catch (Exception ex) {
		}
		super.onResume();
	}

	// 处理拨打电话命令
	private void onCall() {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		// 获得商户分店信息
		ProductRetailerBranch pb = listRetailer.get(curPage);

		if (pb.getTel() == null || pb.getTel().length() == 0) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.no_phone_info), Toast.LENGTH_LONG);
			toast.show();
		} else {
			String tel = pb.getTel();
			// 分割字符串
			String[] telNum = tel.split("<br>");
			if (telNum != null && telNum.length > 0) {
				tel = telNum[0];
			}
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			startActivity(intent);
		}
	}

	// 处理发送短信命令
	private void onSms() {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		// 获得商户分店信息
		ProductRetailerBranch pb = listRetailer.get(curPage);

		String upShop = pb.getName();
		String upShopAddress = pb.getAddress();
		String uptel = pb.getTel();

		// Empty or missing fields are replaced by the not-available text, so the message always
		// has all three parts.
		if (upShop == null || upShop.length() == 0)
			upShop = getString(R.string.str_not_available);

		if (upShopAddress == null || upShopAddress.length() == 0)
			upShopAddress = getString(R.string.str_not_available);

		if (uptel == null || uptel.length() == 0)
			uptel = getString(R.string.str_not_available);

		String strText = String.format(getString(R.string.str_merchant_name) + "%s" + getString(R.string.str_address)
				+ "%s" + getString(R.string.str_telephone) + "%s", upShop, upShopAddress, uptel);

		IxvilorApp.sendSms(this, strText);
	}

	// 处理显示路线命令
	private void onRoute() {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		// 获得商户分店信息
		ProductRetailerBranch pb = listRetailer.get(curPage);

		IxvilorApp.showRetailRoute(this, pb);
	}

	// 上一页
	private void goPrevPage() {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		// Paging stops at the first branch here and at the last in goNextPage, so curPage stays
		// within the list.
		if (curPage > 0) {
			showCurPage(curPage - 1);
		}
	}

	// 下一页
	private void goNextPage() {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		if (curPage < (listRetailer.size() - 1)) {
			showCurPage(curPage + 1);
		}
	}

	// 显示第几页商家信息
	private void showCurPage(int index) {
		// 存在？
		if (listRetailer == null || listRetailer.size() == 0) {
			return;
		}

		curPage = index;
		ProductRetailerBranch pb = listRetailer.get(curPage);

		String upShopAddress = pb.getAddress();

		if (upShopAddress == null || upShopAddress.length() == 0)
			upShopAddress = getString(R.string.str_not_available);
		TextView tv = (TextView) findViewById(R.id.retail_map_address);
		tv.setText(upShopAddress);
		// Page numbers are shown counting from 1, e.g. curPage 2 of 5 branches reads "3 / 5".
		String strPage = String.format("%d / %d", curPage + 1, listRetailer.size());
		tv = (TextView) findViewById(R.id.retail_map_page);
		tv.setText(strPage);

		// 当前页放在最后面，文字显示在最上层
		if (mMapView.getOverlays().size() > 1) {
			// Starting at 1 skips the location overlay. Moving the chosen branch's overlay to the
			// end makes it draw last, on top of the others, and the loop stops because the list
			// has just changed.
			for (int i = 1; i < mMapView.getOverlays().size(); ++i) {
				OverItemT overlay = (OverItemT) mMapView.getOverlays().get(i);
				if (overlay.index == curPage) {
					mMapView.getOverlays().remove(overlay);
					mMapView.getOverlays().add(overlay);
					break;
				}
			}
		}

		double lat = Double.valueOf(pb.getLat());
		double lon = Double.valueOf(pb.getLon());
		GeoPoint geo = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		// The map recentres on the chosen branch and keeps its current zoom.
		mMapController.setCenter(geo);
	}

	/**
	 * Overlay holding a single branch point; index links it back to its position in listRetailer
	 * and to curPage.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private int index;

		public OverItemT(int index, Drawable marker, GeoPoint pt, String title) {
			super(boundCenterBottom(marker));
			this.index = index;
			this.marker = marker;
			GeoList.add(new OverlayItem(pt, title, ""));
			// populate() reads size() and createItem, so the point must already be in GeoList when
			// it runs.
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// 只显示当前页的商家信息
			if (index == curPage) {
				Projection projection = mapView.getProjection();
				// This loop variable hides the index field; here it walks the overlay's items, and
				// the constructor adds only one.
				for (int index = size() - 1; index >= 0; --index) {
					OverlayItem overLayItem = getItem(index);

					String title = overLayItem.getTitle();

					// 字符串宽度
					Point backPoint = projection.toPixels(overLayItem.getPoint(), null);
					Paint paintText = new Paint();
					paintText.setAntiAlias(true);
					paintText.setTextSize(14);
					paintText.setColor(Color.WHITE);
					int textWidth = (int) paintText.measureText(title);
					FontMetrics fontMetrics = paintText.getFontMetrics();
					int textHeight = (int) Math.abs(fontMetrics.descent - fontMetrics.ascent);
					int textBase = (int) Math.abs(fontMetrics.ascent);

					// 计算指示物和文字之间的关系
					Resources r = getResources();
					float scaleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, r.getDisplayMetrics());
					int paddingLeft = 5;
					int paddingRight = 5;

					float moveLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
					// The label's corner is moved across by the pin's width less 32dp and up by
					// the pin's height, so it starts level with the pin's top.
					backPoint.x = backPoint.x + marker.getIntrinsicWidth() - (int) moveLeft;
					backPoint.y = backPoint.y - marker.getIntrinsicHeight();

					Rect scaleRect = new Rect();
					scaleRect.left = backPoint.x;
					scaleRect.top = backPoint.y;
					// The box is 5 px of padding, the text width and 5 px more wide, and 28dp
					// tall; e.g. a 60 px name gives a 70 px wide box.
					scaleRect.right = scaleRect.left + paddingLeft + textWidth + paddingRight;
					scaleRect.bottom = scaleRect.top + (int) scaleHeight;

					patchy.setBounds(scaleRect);
					patchy.draw(canvas);

					// 文字显示位置
					Point textPoint = new Point();
					textPoint.x = backPoint.x + paddingLeft;
					// The baseline centres the text vertically in the box: at density 1, with a
					// text height of 16 and an ascent of 13, it lies 6 + 13 = 19 px below the top.
					textPoint.y = backPoint.y + (int) ((scaleHeight - textHeight) / 2) + textBase;
					canvas.drawText(title, textPoint.x, textPoint.y, paintText);
				}
			}

			// The label is drawn before the pin, so the pin appears over it; the pin's shadow pass
			// is never drawn.
			super.draw(canvas, mapView, false);

			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}

		@Override
		protected boolean onTap(int i) {

			// Tapping a branch's pin makes that branch the current page, and returning true marks
			// the tap as handled.
			showCurPage(index);

			return true;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}
	}

}
