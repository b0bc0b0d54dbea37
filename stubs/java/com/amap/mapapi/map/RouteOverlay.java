// Stand-in for AMap's RouteOverlay (com.amap.mapapi.map): a route drawn as a line with a start pin
// (green) and an end pin (red). Either pin can be dragged; the registered RouteMessageHandler gets
// onDragBegin / onDrag / onDragEnd (index 0 start, 1 end) and getStartPos / getEndPos follow the pins.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.route.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * Never calls the handler's onRouteEvent, unlike the library's RouteOverlay, which reports route
 * events to the registered handler through it.
 */
public class RouteOverlay extends Overlay {

	private static final int PIN_RADIUS = 10;
	private static final int GRAB_RADIUS = 30;

	private final Route route;
	private RouteMessageHandler handler;
	private GeoPoint startPos;
	private GeoPoint endPos;
	private int dragIndex = -1;

	public RouteOverlay(Context context, Route route) {
		this.route = route;
		this.startPos = route.getStartPos();
		this.endPos = route.getTargetPos();
	}

	public void registerRouteMessage(RouteMessageHandler handler) {
		this.handler = handler;
	}

	public void addToMap(MapView mapView) {
		if (!mapView.getOverlays().contains(this)) {
			mapView.getOverlays().add(this);
		}
		mapView.invalidate();
	}

	public void removeFromMap(MapView mapView) {
		mapView.getOverlays().remove(this);
		mapView.invalidate();
	}

	/** Puts the pins back at the route's own start and end. */
	public void restoreOverlay(MapView mapView) {
		startPos = route.getStartPos();
		endPos = route.getTargetPos();
		dragIndex = -1;
		mapView.invalidate();
	}

	public GeoPoint getStartPos() {
		return startPos;
	}

	public GeoPoint getEndPos() {
		return endPos;
	}

	private List<GeoPoint> linePoints() {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(startPos);
		for (int i = 0; i < route.getStepCount(); i++) {
			GeoPoint[] shapes = route.getStep(i).getShapes();
			for (int j = 0; j < shapes.length; j++) {
				boolean routeEnd = (i == 0 && j == 0) || (i == route.getStepCount() - 1 && j == shapes.length - 1);
				if (!routeEnd) {
					points.add(shapes[j]);
				}
			}
		}
		points.add(endPos);
		return points;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		List<GeoPoint> points = linePoints();
		for (int i = 0; i < points.size(); i++) {
			Point p = projection.toPixels(points.get(i), null);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.BLUE);
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);
		Point s = projection.toPixels(startPos, null);
		paint.setColor(Color.GREEN);
		canvas.drawCircle(s.x, s.y, PIN_RADIUS, paint);
		Point e = projection.toPixels(endPos, null);
		paint.setColor(Color.RED);
		canvas.drawCircle(e.x, e.y, PIN_RADIUS, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		Projection projection = mapView.getProjection();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (near(projection.toPixels(startPos, null), x, y)) {
				dragIndex = 0;
			} else if (near(projection.toPixels(endPos, null), x, y)) {
				dragIndex = 1;
			} else {
				return false;
			}
			if (handler != null) {
				handler.onDragBegin(mapView, this, dragIndex, dragIndex == 0 ? startPos : endPos);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex < 0) {
				return false;
			}
			moveDragged(projection.fromPixels(x, y));
			mapView.invalidate();
			if (handler != null) {
				handler.onDrag(mapView, this, dragIndex, dragIndex == 0 ? startPos : endPos);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragIndex < 0) {
				return false;
			}
			int index = dragIndex;
			dragIndex = -1;
			moveDragged(projection.fromPixels(x, y), index);
			mapView.invalidate();
			if (handler != null) {
				handler.onDragEnd(mapView, this, index, index == 0 ? startPos : endPos);
			}
			return true;
		default:
			return dragIndex >= 0;
		}
	}

	private void moveDragged(GeoPoint point) {
		moveDragged(point, dragIndex);
	}

	private void moveDragged(GeoPoint point, int index) {
		if (index == 0) {
			startPos = point;
		} else {
			endPos = point;
		}
	}

	private static boolean near(Point p, int x, int y) {
		return Math.abs(p.x - x) <= GRAB_RADIUS && Math.abs(p.y - y) <= GRAB_RADIUS;
	}
}
