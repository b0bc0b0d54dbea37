/*
 * A vertical index bar of 27 labels ('#' then A–Z) that splits the view height into equal bands.
 * The band under the finger becomes the chosen letter. Each change is reported to the listener and
 * redrawn in bold highlight over a translucent background, and both are cleared when the finger
 * lifts or the gesture is cancelled. The bar consumes every touch event it receives.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的字母索引条（# 与 A–Z），触摸到的字母通过监听回调
 */
public class MyLetterListView extends View {

	/**
	 * 触摸到某个字母时回调
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	/**
	 * Index of the highlighted band; -1 means none is highlighted and nothing has been reported
	 * for the current gesture.
	 */
	private int choose = -1;
	private boolean showBackground = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBackground) {
			canvas.drawColor(0x40000000);
		}
		int height = getHeight();
		int width = getWidth();
		if (height == 0) {
			return;
		}
		// Text size is 80% of one band but no more than 14dp, so a tall bar does not draw
		// oversized letters.
		float singleHeight = (float) height / LETTERS.length;
		paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * getResources().getDisplayMetrics().density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? 0xff3399ff : 0xff666666);
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2;
			// The baseline sits at the bottom of band i. For example, with 20px bands, '#' is
			// drawn at y = 20 and 'A' at y = 40.
			float y = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int height = getHeight();
		// Maps y to a band. With a height of 540 each band is 20px, so y = 65 gives 65/540*27 =
		// 3.25, which truncates to 3, 'C'. A finger at or below the bottom gives 27 or more, and
		// one well above the top gives a negative value; notifyLetter ignores both.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			showBackground = true;
			notifyLetter(index);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			notifyLetter(index);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBackground = false;
			choose = -1;
			invalidate();
			break;
		}
		// Returning true for every event keeps the whole gesture on this view, so MOVE and UP
		// still arrive after the finger leaves the bar.
		return true;
	}

	private void notifyLetter(int index) {
		// Reports only a new index that is in range, so a finger resting in one band fires the
		// listener once, not on every MOVE.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
	}
}
