/*
 * A ListView with pull-to-refresh. A header row is hidden by a negative top padding and is
 * revealed as the user drags down while the list is scrolled to its top. onTouchEvent drives a
 * state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING), and
 * changeHeaderViewByState turns each state into the header's padding, spinner and text. Letting go
 * in RELEASE_TO_REFRESH calls onRefresh and keeps the header fully open until the caller calls
 * onRefreshComplete. The list is its own scroll listener so that it can track the first visible
 * position, and it forwards scroll events to any listener set from outside.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新的列表。列表第一行是刷新提示头（占一个 header 位置）；在顶部下拉超过提示头高度后松开即回调 onRefresh，
 * 数据更新完后调用 onRefreshComplete 收起提示头
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * 下拉刷新的回调
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** 手指移动距离与提示头拉开距离之比 */
	private static final int RATIO = 2;

	private LinearLayout headView;
	private TextView tipsTextView;
	private ProgressBar progressBar;
	private int headContentHeight;

	private int state = DONE;
	/**
	 * True once a start point has been recorded for the current gesture, which happens only while
	 * the list is at its top; cleared on UP or CANCEL.
	 */
	private boolean isRecored = false;
	private int startY;
	/**
	 * First visible adapter position, reported by onScroll. 0 means the header row is showing, and
	 * that is the only time a pull is tracked.
	 */
	private int firstItemIndex = 0;
	private OnScrollListener outerScrollListener;
	private OnRefreshListener refreshListener;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Header content is 50dp tall. This value is both the hidden offset and the pull distance
		// that arms a refresh.
		headContentHeight = (int) (50 * density);

		// 外层高度随内容，顶部负的内边距等于内容高度时整个提示头收起
		headView = new LinearLayout(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		content.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tipsTextView = new TextView(context);
		tipsTextView.setText("下拉刷新");
		tipsTextView.setPadding((int) (8 * density), 0, 0, 0);
		content.addView(tipsTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headView.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headContentHeight));
		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added as a non-selectable header with no data, so it takes adapter position 0 and the
		// caller's items start at position 1.
		addHeaderView(headView, null, false);
		// Calls super because the override below only stores an outside listener. This
		// registration is what keeps firstItemIndex up to date.
		super.setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新结束，收起提示头
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderViewByState();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Outside listeners are stored and called from onScroll and onScrollStateChanged instead
		// of replacing this view as the listener; replacing it would stop pull tracking.
		outerScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
		if (outerScrollListener != null) {
			outerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (outerScrollListener != null) {
			outerScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			int tempY = (int) event.getY();
			// A drag that starts lower in the list begins tracking as soon as it scrolls back to
			// the top, and takes that point as its start.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				// The header opens by half the finger's travel. At density 2 the header is 100px,
				// so the finger must move 200px down to reach RELEASE_TO_REFRESH. Any upward move
				// gives a value of 0 or less, which is DONE.
				int pulled = (tempY - startY) / RATIO;
				if (pulled >= headContentHeight) {
					state = RELEASE_TO_REFRESH;
				} else if (pulled > 0) {
					state = PULL_TO_REFRESH;
				} else {
					state = DONE;
				}
				changeHeaderViewByState();
				// In DONE, changeHeaderViewByState has already reset the hidden offset. Otherwise
				// the padding tracks the pull; for example, a pull of 40 on a 100px header gives
				// -60, which shows 40px of the header.
				if (state != DONE) {
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release while REFRESHING leaves the header open; only onRefreshComplete closes it.
			if (state != REFRESHING) {
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					state = DONE;
					changeHeaderViewByState();
				}
			}
			isRecored = false;
			break;
		}
		// Every event is also passed to ListView, so normal scrolling and item clicks keep working
		// during a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the caller refreshes.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}
}
