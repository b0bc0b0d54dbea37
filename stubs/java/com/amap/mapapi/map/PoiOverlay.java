// Stand-in for AMap's PoiOverlay (com.amap.mapapi.map): POI pins; a tap on a pin shows its popup view
// (getPopupView on getPopupBackground, placed by getLayoutParam) on the MapView it was added to.
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends ItemizedOverlay<PoiItem> {

	private final Drawable marker;
	private final List<PoiItem> poiItems;
	private MapView mapView;
	private View popup;
	private int popupIndex = -1;

	public PoiOverlay(Drawable marker, List<PoiItem> poiItems) {
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.poiItems = poiItems;
		populate();
	}

	@Override
	protected PoiItem createItem(int i) {
		return poiItems.get(i);
	}

	@Override
	public int size() {
		return poiItems.size();
	}

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		if (!mapView.getOverlays().contains(this)) {
			mapView.getOverlays().add(this);
		}
		mapView.invalidate();
	}

	public void closePopupWindow() {
		if (popup != null && mapView != null) {
			mapView.removeView(popup);
		}
		popup = null;
		popupIndex = -1;
	}

	@Override
	protected boolean onTap(int index) {
		if (mapView == null) {
			return false;
		}
		closePopupWindow();
		View view = getPopupView(getItem(index));
		Drawable background = getPopupBackground();
		if (background != null) {
			view.setBackgroundDrawable(background);
		}
		mapView.addView(view, getLayoutParam(index));
		popup = view;
		popupIndex = index;
		mapView.invalidate();
		return true;
	}

	protected Drawable getPopupBackground() {
		return null;
	}

	protected View getPopupView(PoiItem item) {
		TextView view = new TextView(mapView.getContext());
		String snippet = item.getSnippet();
		view.setText(snippet == null || snippet.length() == 0 ? item.getTitle() : item.getTitle() + "\n" + snippet);
		return view;
	}

	protected MapView.LayoutParams getLayoutParam(int index) {
		return new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				getItem(index).getPoint(), 0, -marker.getIntrinsicHeight(), MapView.LayoutParams.BOTTOM_CENTER);
	}

	/** The marker for the item whose popup is shown; null keeps the default marker. */
	protected Drawable getPopupMarker(PoiItem item) {
		return null;
	}

	@Override
	Drawable markerOf(int index) {
		if (index == popupIndex) {
			Drawable popupMarker = getPopupMarker(getItem(index));
			if (popupMarker != null) {
				return boundCenterBottom(popupMarker);
			}
		}
		return super.markerOf(index);
	}
}
