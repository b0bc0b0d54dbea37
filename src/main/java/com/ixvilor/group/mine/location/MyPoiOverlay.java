/*
 * Shows point-of-interest markers whose tap opens a popup listing products. Clicking a product
 * either loads its detail or opens a product list screen. The constructor fixes one of two modes:
 * a nearby branch with its product list, or a single product from the index map when fromIndexMap
 * is true. onTap writes the tapped point or shop name into the shared app object and posts
 * SHOWDATEAFTERPOP to the caller's handler before the base class handles the tap. Product clicks
 * later report back through the same handler as SHOWDATAVIEW and SHOWPRODUCT messages.
 */
package com.ixvilor.group.mine.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.ixvilor.group.IndexMapActivity;
import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.NearSortActivity;
import com.ixvilor.group.ProductListActivity2;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.NearBranch;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.ArrayList;
import java.util.List;

public class MyPoiOverlay extends PoiOverlay {

	/**
	 * 直接下载
	 * */
	public static final int DOWNDATA = 23;
	/**
	 * 加载缓存
	 * */
	public static final int LOADCACHE = 24;
	/**
	 * 显示产品
	 * */
	public static final int SHOWPRODUCT = 22;
	/**
	 * 显示缓冲dialog
	 * */
	public static final int SHOWDATAVIEW = 26;
	
	/**
	 * 显示pop的时候去加载数据，显示等待框
	 * */
	public static final int SHOWDATEAFTERPOP = 27;

	public List<PoiItem> poiItems;

	/**
	 * Index of the last accepted tap; -1 means none yet.
	 */
	private int lastTapIndex = -1;

	private Handler showDataHandler;
	private Context context;
	private Drawable drawable;

	private NearBranch nbBranch;
	private SimpleProduct simpleProduct;
	private boolean fromIndexMap = false;
	Product pro;

	/**
	 * Horizontal popup offset in pixels. getLayoutParam sets it by screen density, and it keeps
	 * its value between calls.
	 */
	private int x_move = 0;
	
	/**
	 * Intrinsic height of the marker drawable, used to raise the popup above the marker.
	 */
	private int height;

	public MyPoiOverlay(Context context, Drawable makerDrawable,
			List<PoiItem> poiItems) {
		super(makerDrawable, poiItems);
		this.context = context;
		this.poiItems = poiItems;
		height = makerDrawable.getIntrinsicHeight();
	}

	/**
	 * Branch mode: the popup lists nb's products under nb's name. showDataHandler must be non-null
	 * because onTap posts to it.
	 */
	public MyPoiOverlay(Context context, Drawable makerDrawable,
			List<PoiItem> poiItems, NearBranch nb, Handler showDataHandler) {
		this(context, makerDrawable, poiItems);
		this.nbBranch = nb;
		this.showDataHandler = showDataHandler;
	}

	/**
	 * Product mode: when fromIndexMap is true, the popup shows only sp, labelled with its own
	 * title.
	 */
	public MyPoiOverlay(Context context, Drawable makerDrawable,
			List<PoiItem> poiItems, SimpleProduct sp,
			Handler showDataHandler, boolean fromIndexMap) {
		this(context, makerDrawable, poiItems);
		this.simpleProduct = sp;
		this.fromIndexMap = fromIndexMap;
		this.showDataHandler = showDataHandler;
	}
	

	/**
	 * Forwards with shadow forced to false, whatever the caller passes.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		super.draw(canvas, mapView, false);
	}

	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y,
			boolean shadow) {
		drawAt(canvas, drawable, x, y, false);
	}

	@Override
	protected Drawable getPopupBackground() {
		drawable = context.getResources().getDrawable(
				R.drawable.tip_pointer_button);
		return drawable;
	}

	@Override
	protected View getPopupView(PoiItem item) {
		LinearLayout view;
		// The literal "xml2Index" works as a marker name that tells getView to show each product's
		// title in place of a shop name.
		if (fromIndexMap) {
			List<SimpleProduct> sp = new ArrayList<SimpleProduct>();
			sp.add(simpleProduct);
			view = getView(sp, "xml2Index");
		} else {
			view = getView(nbBranch.getList(), nbBranch.getName());
		}
		return view;
	}
	
	@Override
	public void addToMap(MapView mapView) {
		super.addToMap(mapView);
	}

	/**
	 * The index argument is ignored: the popup is always anchored at the first POI's point, at its
	 * bottom center, and raised by the marker height.
	 */
	@Override
	protected MapView.LayoutParams getLayoutParam(int arg0) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Densities other than exactly 1.0 or 2.0 leave x_move at its previous value, which is 0
		// before any match. For example, at density 2.0 the popup shifts 15 px left.
		if (dm.density == 1.0) {
			x_move = 20;
		} else if (dm.density == 2.0) {
			x_move = -15;
		}

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, poiItems.get(0).getPoint(), x_move,
				-height, MapView.LayoutParams.BOTTOM_CENTER);
		return params;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		return super.draw(canvas, mapView, false, when);
	}

	@Override
	protected Drawable getPopupMarker(PoiItem item) {
		return super.getPopupMarker(item);
	}

	@Override
	protected boolean onTap(int index) {
		boolean flag = false;
		if (nbBranch != null && nbBranch.getName().equals("###***")) {
			// 现在位置 不可点击 (自己所在位置)
		} else {
			// The popup is not reopened for the same index as the last accepted tap. lastTapIndex starts
			// at -1, so the first tap on any index goes through.
			if (this.lastTapIndex++ == index) {
				// 重复点击
				return flag;
			}
			this.lastTapIndex = index;
			// These shared app fields are set before SHOWDATEAFTERPOP is sent, so they already
			// hold this tap when the message is queued.
			if (fromIndexMap) {
				// 首页地图
				IxvilorApp.app.indexMapCurrentGeoPoint = poiItems.get(0).getPoint();
			} else {
				IxvilorApp.app.curNearShopName = nbBranch.getName();
			}
			showDataHandler.sendEmptyMessage(SHOWDATEAFTERPOP);
			flag = super.onTap(index);
		}
		return flag;
	}

	/**
	 * Builds one row per product from near_list_item, with a divider only between rows, so three
	 * products give five children. Null data returns an empty layout with the default horizontal
	 * orientation.
	 */
	private LinearLayout getView(List<SimpleProduct> myData, String shopName) {
		LinearLayout layout = new LinearLayout(this.context);
		if (myData != null) {
			layout.setOrientation(LinearLayout.VERTICAL);
			ImageView divideoneimageView = new ImageView(this.context);
			divideoneimageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			divideoneimageView.setBackgroundResource(R.drawable.divideback);
			for (int i = 0; i < myData.size(); i++) {
				final SimpleProduct product = myData.get(i);
				ImageView divideimageView = new ImageView(this.context);
				divideimageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				divideimageView.setBackgroundResource(R.drawable.divideback);
				LayoutInflater layoutInflater = LayoutInflater
						.from(this.context);
				View view = layoutInflater.inflate(R.layout.near_list_item, null);
				BuyImageView image = (BuyImageView) view
						.findViewById(R.id.product_list_item_img);
				Button reloadButton = (Button)view.findViewById(R.id.product_list_item_img_btn);
				ProgressBar reloadProgressBar = (ProgressBar)view.findViewById(R.id.product_list_item_img_prg);
				image.setReloadView(reloadProgressBar, reloadButton);
				image.setUrl(product.getWsdImg(),
						IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY,
						ImageView.ScaleType.FIT_XY);
				TextView has_sub = (TextView) view.findViewById(R.id.near_sub);
				TextView tv_shopName = (TextView) view
						.findViewById(R.id.tv_shopname);
				if (shopName.equals("xml2Index")) {
					tv_shopName.setText(product.getTitle());
				} else {
					tv_shopName.setText(shopName);
				}
				TextView tv_productPrice = (TextView) view
						.findViewById(R.id.tv_productPrice);
				// The currency sign is the only text when the spans are set, so the 0-to-1 range
				// makes just that sign bold and coloured. The price appended afterwards stays
				// unstyled.
				SpannableStringBuilder ss = new SpannableStringBuilder(
						context.getString(R.string.str_yuan_sign));
				ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xFFFF6600), 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_productPrice.setText(ss.append(product.getPriceOff()));
				TextView tv_productContent = (TextView) view
						.findViewById(R.id.tv_productContent);
				tv_productContent.setText(product.getTitle());
				tv_productContent.setSelected(true);
				if (product.isHassub()) {
					has_sub.setVisibility(View.VISIBLE);
				} else {
					has_sub.setVisibility(View.GONE);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) { // 跳转
						// Marks the owning screen, looked up from the app by class, as entering a
						// product detail. The mark is skipped when that screen is not found.
						Activity activity;
						if (!fromIndexMap) {
							activity = IxvilorApp.app
									.getActivity(NearSortActivity.class);
							NearSortActivity na = (NearSortActivity) activity;
							if (activity != null) {
								na.enterProductDesc = true;
							}
						} else {
							activity = IxvilorApp.app
									.getActivity(IndexMapActivity.class);
							IndexMapActivity ia = (IndexMapActivity) activity;
							if (activity != null) {
								ia.enterProductDesc = true;
							}
						}
						// Products without sub-items post SHOWDATAVIEW, then load one promotion on
						// a new thread. The cache is tried first, and only a null result triggers
						// a download. The result, which may still be null, reaches the handler as
						// SHOWPRODUCT in msg.obj.
						if (!product.isHassub()) {
							showDataHandler.sendEmptyMessage(SHOWDATAVIEW);
							new Thread() {
								public void run() {
									// 先加载缓存
									pro = IxvilorApp.app
											.loadSinglePromotion(product);
									if (pro == null) {
										pro = IxvilorApp.app
												.downSinglePromotion(product);
									}
									Logger.s("----------MyPoiOverLay--------" + pro);
									Message msg = showDataHandler
											.obtainMessage();
									msg.obj = pro;
									msg.what = SHOWPRODUCT;
									showDataHandler.sendMessage(msg);
								}
							}.start();
						} else {
							// Products with sub-items open ProductListActivity2. The url and name
							// travel in a Bundle stored under the extra key "url", so the receiver
							// must read a Bundle there, not a String.
							String dUrl = product.getDurl();
							Bundle mBundle = new Bundle();
							mBundle.putString("url", dUrl);
							mBundle.putString("name", product.getName());
							Intent mIntent = new Intent(activity,
									ProductListActivity2.class);
							mIntent.putExtra("url", mBundle);
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							IxvilorApp.app.startActivity(mIntent);
						}
					}
				});
				layout.addView(view);
				if (i != myData.size() - 1) {
					layout.addView(divideimageView);
				}
			}
		}
		return layout;
	}
}
