/*
 * Draws a row of equal dots, one per page, and fills the dot at the selected index with the
 * highlight color. setCount changes both the size and the content, so it requests a new layout as
 * well as a redraw. setSeletion only redraws. Dot size and gap are given in dp and converted to
 * pixels once, at construction.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横幅下方的圆点指示器，当前页的圆点高亮
 */
public class FlowIndicator extends View {

	private static final int COLOR_NORMAL = 0xffcccccc;
	private static final int COLOR_SELECTED = 0xffff6600;

	private int count = 0;
	private int selection = 0;
	/**
	 * Radius 3dp and gap 6dp in pixels; at density 2 these are 6px and 12px.
	 */
	private float radius;
	private float space;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context) {
		super(context);
		init(context);
	}

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		radius = 3 * density;
		space = 6 * density;
	}

	public void setCount(int count) {
		this.count = count;
		// Keeps the selection inside the new range when the count shrinks; for example, selection
		// 4 with a new count of 3 resets to 0.
		if (selection >= count) {
			selection = 0;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * The index is not checked here. A value outside 0..count-1 leaves every dot in the normal
	 * color.
	 */
	public void setSeletion(int index) {
		this.selection = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is count diameters plus count-1 gaps. With count 3, radius 6 and gap 12 that is 36
		// + 24 = 60px plus padding, and the +1 covers the truncation by the int cast. Count 0
		// measures to padding + 1.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * space) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count <= 0) {
			return;
		}
		float total = count * 2 * radius + (count - 1) * space;
		// Centres the row in the actual width. x starts one radius in from the row's left edge,
		// which is the centre of the first dot, and then steps by one diameter plus one gap.
		float x = (getWidth() - total) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selection ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + space;
		}
	}
}
