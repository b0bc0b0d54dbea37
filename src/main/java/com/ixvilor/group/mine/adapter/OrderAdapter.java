/*
 * Binds Ticket orders to list rows. getView inflates deal_list_item only when there is no row to
 * reuse, keeps the row's views in a ViewHolder stored as the view tag, and then fills in the
 * image, product name, a date line, deal count and total price. The indicatorIndex passed to the
 * constructor picks which ticket time the date line shows: order time for 0 and pay time for any
 * other value. The context and list come from the ArrayListAdapter base.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends ArrayListAdapter<Ticket> {
	LayoutInflater mInflater;
	/**
	 * This is fixed for each adapter instance and has no setter, so switching between order and
	 * pay times means building a new adapter.
	 */
	int indicatorIndex;
	public OrderAdapter(Context context,int indicatorIndex) {
		super(context);
		mInflater = LayoutInflater.from(context);
		this.indicatorIndex = indicatorIndex;
	}

	public OrderAdapter(Context context, List<Ticket> list,int indicatorIndex) {
		super(context, list);
		mInflater = LayoutInflater.from(context);
		this.indicatorIndex = indicatorIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Ticket ticket = (Ticket) getItem(position);
		ViewHolder holder  = null;
		// convertView is null only when the list has no row to recycle. In that case the row is
		// inflated and its views are looked up once and kept in the holder tag.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.deal_list_item, null);
			holder = new ViewHolder();
			holder.buyImageView = (BuyImageView) convertView.findViewById(R.id.deal_list_item_img);
			holder.reloadButton = (Button) convertView.findViewById(R.id.deal_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.deal_list_item_img_prg);
			
			holder.deal_list_item_name = (TextView) convertView.findViewById(R.id.deal_list_item_name);
			holder.deal_list_item_time = (TextView) convertView.findViewById(R.id.deal_list_item_time);
			holder.deal_list_item_count = (TextView) convertView.findViewById(R.id.deal_list_item_count);
			holder.deal_list_item_price = (TextView) convertView.findViewById(R.id.deal_list_item_price);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(ticket != null){
			holder.buyImageView.setReloadView(holder.reloadProgressBar, holder.reloadButton);
			holder.buyImageView.setUrl(ticket.getProduct().getWsdImg(), IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
			
			holder.deal_list_item_name.setText(ticket.getProduct().getName());
			// The date pattern comes from a string resource, and a new formatter is built on every
			// bind.
			SimpleDateFormat sdf = new SimpleDateFormat(mContext.getResources().getString(R.string.time_y_m_d));
			Date date;
			if(indicatorIndex == 0)
				date = new Date(IxvilorApp.stringToTime(ticket.getOrderTime()));
			else
				date = new Date(IxvilorApp.stringToTime(ticket.getPayTime()));
			
			holder.deal_list_item_time.setText(String.format("%s%s", mContext.getResources().getString(R.string.buy_time), sdf.format(date)));
			holder.deal_list_item_count.setText(String.format("%s%s", mContext.getResources().getString(R.string.deal_count), ticket.getDealNum()));
			// %.2f needs a floating-point total: 12.5 becomes 12.50, placed after the price label.
			// A value of any other type would make String.format throw
			// IllegalFormatConversionException.
			holder.deal_list_item_price.setText(String.format("%s%.2f", mContext.getResources().getString(R.string.deal_price), ticket.getTotalPrice()));
		}

		return convertView;
	}
	
	static class ViewHolder{
		BuyImageView buyImageView;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		
		TextView deal_list_item_name;
		TextView deal_list_item_time;
		TextView deal_list_item_count;
		TextView deal_list_item_price;
	}
}
