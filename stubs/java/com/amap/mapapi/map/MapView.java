// Stand-in for AMap's MapView (com.amap.mapapi.map), a map renderer with its servers. It draws no
// tiles: a plain background, then its overlays, then its child views (popups placed at a GeoPoint
// with MapView.LayoutParams). A drag pans the map; a tap goes to the overlays' onTap.
// The map starts centred on standin.LocationSetting's position at zoom 12.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import standin.LocationSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the built-in zoom controls flag but never shows zoom buttons, unlike the library's
 * MapView, which adds its zoom controls when that flag is set.
 */
public class MapView extends ViewGroup {

	/** Places a child view at a map point (or, with a null point, at view pixel x, y). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}

	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 20;
	private static final int BACKGROUND = 0xFFEDEAE2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	GeoPoint center;
	int zoom = 12;
	private boolean builtInZoomControls = false;

	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		center = new GeoPoint((int) Math.round(LocationSetting.latitude() * 1e6),
				(int) Math.round(LocationSetting.longitude() * 1e6));
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	void moveTo(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int zoomTo(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		requestLayout();
		invalidate();
		return zoom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int ax = lp.x;
			int ay = lp.y;
			if (lp.point != null) {
				Point p = projection.toPixels(lp.point, null);
				ax += p.x;
				ay += p.y;
			}
			int left;
			int top;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left = ax - w / 2;
				break;
			case Gravity.RIGHT:
				left = ax - w;
				break;
			default:
				left = ax;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top = ay - h / 2;
				break;
			case Gravity.BOTTOM:
				top = ay - h;
				break;
			default:
				top = ay;
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return generateLayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		long when = SystemClock.uptimeMillis();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> copy = new ArrayList<Overlay>(overlays);
		for (int i = copy.size() - 1; i >= 0; i--) {
			if (copy.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!dragging && (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop)) {
				dragging = true;
			}
			if (dragging) {
				moveTo(projection.fromPixels(getWidth() / 2 - (int) (x - lastX), getHeight() / 2 - (int) (y - lastY)));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint point = projection.fromPixels((int) x, (int) y);
				for (int i = copy.size() - 1; i >= 0; i--) {
					if (copy.get(i).onTap(point, this)) {
						break;
					}
				}
				invalidate();
			}
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
