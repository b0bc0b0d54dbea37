/*
 * Base adapter over a List. It keeps the context and list, answers count, item and id from the
 * list, and leaves getView to subclasses; it also offers a same-day check on a start time for list
 * rows.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.ixvilor.group.IxvilorApp;

import java.util.Calendar;
import java.util.List;

/**
 * 以 List 为数据的适配器基类
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mList;

	public ArrayListAdapter(Context context) {
		this.mContext = context;
	}

	public ArrayListAdapter(Context context, List<T> list) {
		this.mContext = context;
		this.mList = list;
	}

	public ArrayListAdapter(List<T> list) {
		this.mList = list;
	}

	public void setList(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return mList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so an adapter built without data shows nothing until
		// setList is called.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 是否为新单：开团时间在今天（按服务器时间）
	 */
	public boolean judgeNewIsProduct(String startTime) {
		if (startTime == null || startTime.length() == 0) {
			return false;
		}
		// A blank string, or a parse result of zero or less, counts as not new.
		long start = IxvilorApp.stringToTime(startTime);
		if (start <= 0) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(IxvilorApp.app.getCurTime());
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(start);
		// Compares calendar year and day of year in the default time zone, so a start late one
		// evening and a current time just after midnight give false.
		return now.get(Calendar.YEAR) == begin.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == begin.get(Calendar.DAY_OF_YEAR);
	}
}
