/*
 * Fills app_top_item rows from AppRecommend entries, showing the name, the brief text, and an
 * image set from the entry's img URL along with the app-wide bmAppImg bitmap. Rows are recycled,
 * but the child views are looked up again on every call.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.AppRecommend;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.List;

public class AppAdapter extends ArrayListAdapter<AppRecommend> {
	LayoutInflater inflater;
	/**
	 * These fields hold the views of whichever row getView bound last. All rows share them, so
	 * they are not per-row state.
	 */
	BuyImageView app_iv;
	TextView app_name;
	TextView app_short_info;
	public AppAdapter(Context context,List<AppRecommend> list) {
		super(context,list);
		inflater=LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_top_item, null);
		}
		app_iv=(BuyImageView)convertView.findViewById(R.id.app_iv);
		app_iv.setUseSwitch(false);
		app_name=(TextView)convertView.findViewById(R.id.app_name);
		app_short_info=(TextView)convertView.findViewById(R.id.app_short_info);
		// The item is used without a null check, so every entry in the list must be non-null.
		AppRecommend appReconmend=(AppRecommend) getItem(position);
		app_name.setText(appReconmend.getName());
		app_short_info.setText(appReconmend.getBrief());
		String url=appReconmend.getImg();
		app_iv.setUrl(url,IxvilorApp.app.bmAppImg,ImageView.ScaleType.FIT_XY,ImageView.ScaleType.CENTER);
		return convertView;
	}

}
