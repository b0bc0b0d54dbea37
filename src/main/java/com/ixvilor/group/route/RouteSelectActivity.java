/*
 * Shows the candidate routes passed in by the caller and returns the tapped row's index. onCreate
 * reads the route mode, the serialized route list and the from and to names from the intent
 * extras. It then fills the header and wires a back button and a ListView. The list's adapter
 * draws row N from routeList.get(N), so the position returned as "selected_route" indexes straight
 * into the list the caller sent. The caller must put an ArrayList of RouteSelectItem under
 * "routelist" before starting the screen.
 */
package com.ixvilor.group.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilor.group.AutoActivity;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.adapter.ArrayListAdapter;

import java.util.ArrayList;

/**
 * 有几条线路时让用户选一条；选中的序号以 "selected_route" 返回，返回键为 RESULT_CANCELED
 */
public class RouteSelectActivity extends AutoActivity {
	/**
	 * Shared by onCreate and the inner adapter, which reads it by list position. It is assigned
	 * before the adapter is built, and the adapter's constructor hands it to its superclass.
	 */
	private ArrayList<RouteSelectItem> routeList;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_select);

		Bundle extras = getIntent().getExtras();
		int mode = extras.getInt("routemode");
		routeList = (ArrayList<RouteSelectItem>) extras.getSerializable("routelist");

		TextView titleView = (TextView) findViewById(R.id.route_select_title);
		// Mode 0 picks the bus title, and every other mode value picks the driving title.
		titleView.setText(mode == 0 ? R.string.str_route_bus_title : R.string.str_route_drive_title);
		TextView fromToView = (TextView) findViewById(R.id.route_select_fromto);
		// Joins the two label strings around the place names, giving the from label, then A, then
		// the to label, then B for a trip from A to B.
		fromToView.setText(getString(R.string.from) + extras.getString("routefrom")
				+ getString(R.string.to) + extras.getString("routeto"));

		ImageView back = (ImageView) findViewById(R.id.route_select_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.route_select_list);
		listView.setAdapter(new RouteSelectAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("selected_route", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	class RouteSelectAdapter extends ArrayListAdapter<RouteSelectItem> {
		RouteSelectAdapter() {
			super(routeList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A row is inflated only when no recycled view is offered. Otherwise the reused
				// row's two text views are overwritten below, so no text from an earlier route is
				// left.
				convertView = LayoutInflater.from(RouteSelectActivity.this).inflate(R.layout.route_select_item, null);
			}
			RouteSelectItem item = routeList.get(position);
			TextView brief = (TextView) convertView.findViewById(R.id.route_select_item_brief);
			// The displayed number is one-based, so position 0 shows as "1. " followed by the
			// brief. The index returned to the caller stays zero-based.
			brief.setText((position + 1) + ". " + item.routeBrief);
			TextView distance = (TextView) convertView.findViewById(R.id.route_select_item_distance);
			distance.setText(item.routeDistanceString);
			return convertView;
		}
	}
}
