/*
 * Binds sub-category rows from the inherited list. It inflates index_subcategorie_item once per
 * row view and caches its checkbox and two text views in a ViewHolder tag, so recycled rows skip
 * findViewById. getDrawbleId maps a type number to an icon resource.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Categorie.SubCategore;

/**
 * 子分类列表：名称、数量和选中状态
 */
public class SubCategorieAdapter extends ArrayListAdapter<SubCategore> {
	private LayoutInflater mInflater;

	public SubCategorieAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the row gets the list's default layout params rather
			// than the root attributes of the XML.
			convertView = mInflater.inflate(R.layout.index_subcategorie_item, null);
			holder.cb = (CheckBox) convertView.findViewById(R.id.sub_id);
			holder.name = (TextView) convertView.findViewById(R.id.sub_name);
			holder.count = (TextView) convertView.findViewById(R.id.sub_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SubCategore sub = mList.get(position);
		// A null entry leaves the recycled row showing whatever the previous item set.
		if (sub != null) {
			holder.cb.setChecked(sub.isChecked);
			holder.name.setText(sub.name);
			// number is a String, so setText shows it as text rather than treating it as a
			// resource id.
			holder.count.setText(sub.number);
		}
		return convertView;
	}

	/**
	 * 子分类类型 0 到 9 对应的图标，其他类型返回 -1
	 */
	public int getDrawbleId(int type) {
		switch (type) {
		case 0:
			return R.drawable.all;
		case 1:
			return R.drawable.food;
		case 2:
			return R.drawable.movie;
		case 3:
			return R.drawable.play;
		case 4:
			return R.drawable.life;
		case 5:
			return R.drawable.travel;
		case 6:
			return R.drawable.hotel;
		case 7:
			return R.drawable.hot;
		case 8:
			return R.drawable.shopping;
		case 9:
			return R.drawable.other;
		default:
			return -1;
		}
	}

	/**
	 * Stored as the tag of each inflated row; the else branch above relies on a recycled
	 * convertView carrying one.
	 */
	static class ViewHolder {
		CheckBox cb;
		TextView name;
		TextView count;
	}
}
