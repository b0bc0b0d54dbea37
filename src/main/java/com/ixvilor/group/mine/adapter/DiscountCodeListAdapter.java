/*
 * Shows DiscountCodeInfo entries as discount_code_list_item rows, each with the note text and a
 * line formatted from the discount value and end time. The row's tag remembers which item it last
 * showed, so a row that still holds the same item is not rebound.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.model.DiscountCodeInfo;

import java.util.List;

/**
 * 我的优惠券底部
 */
public class DiscountCodeListAdapter extends ArrayListAdapter<DiscountCodeInfo>
{
	private LayoutInflater mInflater = null;

	public DiscountCodeListAdapter(Context context, List<DiscountCodeInfo> myData)
	{
		super(context, myData);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.discount_code_list_item, null);
			// The padding is in pixels and is set only on the first inflate. Recycled rows keep
			// it.
			convertView.setPadding(0, 8, 0, 8);
		}

		// The stored item is compared with equals. A fresh row has no tag and always binds. A
		// recycled row rebinds only when it held a different item.
		if (!mList.get(position).equals(convertView.getTag()))
		{
			showListItemView(convertView, position, mList);
		}
		return convertView;
	}

	private void showListItemView(View convertView, int position,
			List<DiscountCodeInfo> myData)
	{
		TextView discountCodeTextView = (TextView) convertView.findViewById(R.id.discount_code);
		TextView discountInfoTextView = (TextView) convertView.findViewById(R.id.discount_info);

		DiscountCodeInfo info = myData.get(position);

		// discount_info_format receives the value first and the end time second, so its
		// placeholders must take them in that order.
		String discountInfo = String.format(mContext
				.getString(R.string.discount_info_format),
				info.discountValue, info.endTime);
		discountInfoTextView.setText(discountInfo);
		
		discountCodeTextView.setText(info.discountNote);

		// The tag is stored last so the check in getView can recognise this item next time.
		convertView.setTag(info);
	}
}
