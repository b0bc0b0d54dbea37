/*
 * Shows the text of one route: a title chosen by mode, a summary line, a distance line and a list
 * with one row per step. All of it comes from the launching intent's extras: routemode (0 selects
 * the bus title, any other value the drive title), routebrief, routedistance and the serialized
 * step list routedetaillist. The back image finishes with RESULT_CANCELED and the map button with
 * RESULT_OK, which leaves the next step to the caller.
 */
package com.ixvilor.group.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvilor.group.AutoActivity;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.adapter.ArrayListAdapter;

import java.util.ArrayList;

/**
 * 一条线路的文字详情。"在地图上查看" 返回 RESULT_OK（调用方把线路画到地图上），返回键为 RESULT_CANCELED
 */
public class RouteDetailActivity extends AutoActivity {
	private ArrayList<RouteDetailItem> detailList;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the framework rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.route_detail);

		Bundle extras = getIntent().getExtras();
		int mode = extras.getInt("routemode");
		// The list is cast back to its serialized type without a check, so the sender must put an
		// ArrayList of RouteDetailItem under this key.
		detailList = (ArrayList<RouteDetailItem>) extras.getSerializable("routedetaillist");

		TextView titleView = (TextView) findViewById(R.id.route_detail_title);
		titleView.setText(mode == 0 ? R.string.str_route_bus_title : R.string.str_route_drive_title);
		TextView briefView = (TextView) findViewById(R.id.route_detail_brief);
		briefView.setText(extras.getString("routebrief"));
		TextView distanceView = (TextView) findViewById(R.id.route_detail_distance);
		distanceView.setText(extras.getString("routedistance"));

		ImageView back = (ImageView) findViewById(R.id.route_detail_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button mapButton = (Button) findViewById(R.id.route_detail_map);
		mapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.route_detail_list);
		listView.setAdapter(new RouteDetailAdapter());
	}

	/**
	 * Reads rows from the activity's detailList, the same list it passes to the base adapter, so
	 * the row count and the row content stay in step.
	 */
	class RouteDetailAdapter extends ArrayListAdapter<RouteDetailItem> {
		RouteDetailAdapter() {
			super(detailList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is offered. A reused row has just
				// its text rebound.
				convertView = LayoutInflater.from(RouteDetailActivity.this).inflate(R.layout.route_detail_item, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.route_detail_item_text);
			text.setText(detailList.get(position).routeDetail);
			return convertView;
		}
	}
}
