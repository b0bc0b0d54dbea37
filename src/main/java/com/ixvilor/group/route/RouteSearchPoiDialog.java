/*
 * A dialog that lists POI search results by title. Tapping a row closes the dialog and passes the
 * chosen PoiItem, together with the dialog itself, to the listener set through
 * setOnListClickListener. The list given to the constructor backs both the adapter and the click
 * lookup, so a row's position maps directly to its item.
 */
package com.ixvilor.group.route;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.adapter.ArrayListAdapter;

import java.util.List;

/**
 * 列出 POI 搜索结果，点一项就交给 OnListItemClick 并关闭
 */
public class RouteSearchPoiDialog extends Dialog implements AdapterView.OnItemClickListener {

	public interface OnListItemClick {
		void onListItemClick(RouteSearchPoiDialog dialog, PoiItem item);
	}

	private List<PoiItem> poiItems;
	private OnListItemClick mOnClickListener;

	public RouteSearchPoiDialog(Context context, List<PoiItem> poiItems) {
		super(context);
		this.poiItems = poiItems;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_search_poi);
		ListView listView = (ListView) findViewById(R.id.route_poi_list);
		listView.setAdapter(new PoiAdapter());
		listView.setOnItemClickListener(this);
	}

	public void setOnListClickListener(OnListItemClick listener) {
		mOnClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is dismissed before the callback runs, so the listener acts with this dialog
		// already closed.
		dismiss();
		// With no listener set, a tap only closes the dialog.
		if (mOnClickListener != null) {
			mOnClickListener.onListItemClick(this, poiItems.get(position));
		}
	}

	class PoiAdapter extends ArrayListAdapter<PoiItem> {
		PoiAdapter() {
			super(poiItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Uses the dialog's context for inflation. After that, rows are reused through
				// convertView and only the title is rebound.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.route_poi_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.route_poi_name);
			name.setText(poiItems.get(position).getTitle());
			return convertView;
		}
	}
}
