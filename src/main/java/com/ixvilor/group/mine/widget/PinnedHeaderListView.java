/*
 * A ListView that shows or hides a separate pinned-header view, as decided by an adapter that
 * implements PinnedHeaderAdapter. The header view is supplied through setPinnedHeaderView, and the
 * list does not add, measure or draw it itself. Callers pass the first visible position to
 * configureHeaderView, and the adapter either hides the header or fills it in for that position
 * before it is shown.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 带固定标题的列表：滚动时由适配器决定固定标题视图是否显示
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * 适配器提供固定标题的状态
	 */
	public interface PinnedHeaderAdapter {
		/** 标题隐藏 */
		public static final int PINNED_HEADER_GONE = 0;
		/** 标题显示 */
		public static final int PINNED_HEADER_VISIBLE = 1;

		/**
		 * 第一个可见条目为 position 时标题的状态
		 */
		int getPinnedHeaderState(int position);

		/**
		 * 按 position 配置标题视图
		 */
		void configurePinnedHeader(View header, int position);
	}

	private View mHeaderView;
	private PinnedHeaderAdapter mAdapter;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that does not implement the interface clears mAdapter, which makes
		// configureHeaderView do nothing.
		mAdapter = (adapter instanceof PinnedHeaderAdapter) ? (PinnedHeaderAdapter) adapter : null;
	}

	/**
	 * 按第一个可见条目更新固定标题
	 */
	public void configureHeaderView(int position) {
		// Does nothing until both a header view and a pinned-header adapter are set, so
		// setPinnedHeaderView and setAdapter may be called in either order.
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		int state = mAdapter.getPinnedHeaderState(position);
		// A state other than the two constants leaves the header's visibility unchanged.
		switch (state) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderView.setVisibility(View.GONE);
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			// The header is filled in before it is made visible, so it never appears showing
			// content for an earlier position.
			mAdapter.configurePinnedHeader(mHeaderView, position);
			mHeaderView.setVisibility(View.VISIBLE);
			break;
		}
	}
}
