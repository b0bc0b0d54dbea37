/*
 * Gallery that advances one item every five seconds while auto sliding is on. A task on the main
 * looper reposts itself and takes each step through the right-arrow key handling. Touches pause
 * it, and touch-up restarts the full interval.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 自动向后滑动的画廊（首页横幅），每隔几秒切到下一张；手指按住时暂停
 */
@SuppressWarnings("deprecation")
public class AutoSlideGallery extends Gallery {

	private static final long SLIDE_INTERVAL = 5000;

	private final Handler slideHandler = new Handler(Looper.getMainLooper());
	private boolean autoSlide = false;

	private final Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			if (!autoSlide) {
				return;
			}
			if (getAdapter() != null && getCount() > 1) {
				// The key path moves exactly one item, using the Gallery's own animation.
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
			slideHandler.postDelayed(this, SLIDE_INTERVAL);
		}
	};

	public AutoSlideGallery(Context context) {
		super(context);
	}

	public AutoSlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoSlideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startAutoSlide() {
		// Removing the task first keeps repeated calls from running two loops.
		slideHandler.removeCallbacks(slideTask);
		autoSlide = true;
		slideHandler.postDelayed(slideTask, SLIDE_INTERVAL);
	}

	public void cancelAutoSlide() {
		autoSlide = false;
		slideHandler.removeCallbacks(slideTask);
	}

	/**
	 * 一次滑动只切换一张
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Dragging right, where end x is greater than start x, shows the previous item;
		// super.onFling is skipped, so a fast fling never skips items.
		int keyCode = (e2 != null && e1 != null && e2.getX() > e1.getX()) ? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (autoSlide) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				slideHandler.removeCallbacks(slideTask);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				slideHandler.removeCallbacks(slideTask);
				slideHandler.postDelayed(slideTask, SLIDE_INTERVAL);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		// autoSlide stays true, so startAutoSlide or a touch-up starts the loop again.
		slideHandler.removeCallbacks(slideTask);
		super.onDetachedFromWindow();
	}
}
