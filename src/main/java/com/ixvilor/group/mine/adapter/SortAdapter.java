/*
 * Shows SortInfo entries as rows of text with a marker image that is visible only for entries
 * whose isShow is true.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.SortInfo;

import java.util.List;

public class SortAdapter extends ArrayListAdapter<SortInfo> {
	private LayoutInflater mInflater;

	public SortAdapter(Context context, List<SortInfo> list) {
		super(context, list);
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is cached, so the views are looked up on every bind. Recycled rows get both
		// their text and marker state rewritten.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_sort_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_sort_person);
		tv.setText(mList.get(position).getInfo());

		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_sort_person);
		if (mList.get(position).isShow()) {
			iv.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space, so the text stays aligned across rows.
			iv.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
