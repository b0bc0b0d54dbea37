/*
 * Lists Ticket entries as ticket_list_item rows showing the product image and name, plus one
 * status area. That area becomes a refund label, a people-still-needed label, the deal end date
 * beside the code layout, or nothing. The ticket's isFreeze string chooses the status; for "0",
 * the product's current and required deal counts also count. Three status drawables are loaded
 * once in init and reused as label backgrounds.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Ticket;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyIxvilorAdapter extends ArrayListAdapter<Ticket> {
	LayoutInflater mInflater;
	/**
	 * These are the status label backgrounds: no_valid for the people-needed case, and refund_ing
	 * and refund_success for the two refund states.
	 */
	Drawable bd_no_valid;
	Drawable bd_refund_ing;
	Drawable bd_refund_success;
	public MyIxvilorAdapter(Context context, List<Ticket> list) {
		super(context, list);
		init();
	}
	
	public MyIxvilorAdapter(Context context) {
		super(context);
		init();
	}

	/**
	 * Both constructors call this after super. Each drawable's bounds are set to its minimum size.
	 */
	private void init(){
		mInflater = LayoutInflater.from(mContext);
		bd_no_valid = mContext.getResources().getDrawable(R.drawable.no_valid);
		bd_no_valid.setBounds(0, 0, bd_no_valid.getMinimumWidth(),
				bd_no_valid.getMinimumHeight());
		bd_refund_ing = mContext.getResources().getDrawable(R.drawable.refund_ing);
		bd_refund_ing.setBounds(0, 0, bd_refund_ing.getMinimumWidth(),
				bd_refund_ing.getMinimumHeight());
		bd_refund_success = mContext.getResources().getDrawable(R.drawable.refund_success);
		bd_refund_success.setBounds(0, 0, bd_refund_success.getMinimumWidth(),
				bd_refund_success.getMinimumHeight());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Ticket ticket = (Ticket) getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.ticket_list_item, null);
			holder.buyImageView = (BuyImageView) convertView.findViewById(R.id.ticket_list_item_img);
			holder.reloadButton = (Button) convertView.findViewById(R.id.ticket_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.ticket_list_item_img_prg);
			holder.ticket_list_item_text_name = (TextView) convertView.findViewById(R.id.ticket_list_item_text_name);
			holder.ticket_list_item_need_people = (TextView) convertView.findViewById(R.id.ticket_list_item_need_people);
			holder.ticket_list_item_text_code = (TextView) convertView.findViewById(R.id.ticket_list_item_text_code);
			holder.ticket_list_item_code_linearlayout = (LinearLayout) convertView.findViewById(R.id.ticket_list_item_code_linearlayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null ticket, or a ticket without a product, leaves the row exactly as the recycled
		// view last showed it.
		if(ticket!=null){
			if(ticket.getProduct()!=null){
				holder.buyImageView.setReloadView(holder.reloadProgressBar, holder.reloadButton);
				holder.buyImageView.setUrl(ticket.getProduct().getWsdImg(), IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
				holder.ticket_list_item_text_name.setText(ticket.getProduct().getName());
				String currentdealcountText = ticket.getProduct().getCurrentDealCount();
				String dealsuccessnumText = ticket.getProduct().getDealsuccessnum();
				int currentdealcount = 0;
				int dealsuccessnum = 0;
				// The counts are used only when both strings are non-null and non-empty. Otherwise
				// both stay 0 and the people-needed branch is skipped.
				Boolean hasCounts = (currentdealcountText!=null&&!currentdealcountText.equals("")&&dealsuccessnumText!=null&&!dealsuccessnumText.equals("")) ? true:false;
				if(hasCounts==true){
					// parseInt throws NumberFormatException if either count is not a plain
					// integer.
					currentdealcount = Integer.parseInt(currentdealcountText);
					dealsuccessnum = Integer.parseInt(dealsuccessnumText);
				}
				// The date is built for every row but shown only in the branch that has codes.
				SimpleDateFormat sdf = new SimpleDateFormat(mContext.getResources().getString(R.string.time_y_m_d));
				Date date = new Date(IxvilorApp.stringToTime(ticket.getProduct().getDealEndTime()));
				String isFreeze = ticket.getIsFreeze();
				// A null or empty isFreeze leaves the status views as the recycled row had them.
				if(isFreeze!=null&&!isFreeze.equals("")){
					// "1" and "3" both show the refunding label, and "2" shows refund success. "0"
					// goes on to the count and code checks. Any other value leaves the status
					// views unchanged.
					if(isFreeze.equals("1")||isFreeze.equals("3")){
						holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
						holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
						holder.ticket_list_item_need_people.setText(mContext.getResources().getString(R.string.refund_ing));
						holder.ticket_list_item_need_people.setBackgroundDrawable(bd_refund_ing);
					}else if(isFreeze.equals("2")){
						holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
						holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
						holder.ticket_list_item_need_people.setText(mContext.getResources().getString(R.string.refund_success));
						holder.ticket_list_item_need_people.setBackgroundDrawable(bd_refund_success);
					}else if(isFreeze.equals("0")){
						if(hasCounts==true&&currentdealcount<dealsuccessnum){
							// This shows how many more buyers the deal needs. For example, a
							// current count of 3 and a required count of 10 put 7 into the
							// need_people text.
							String needPeopleText =  String.format(mContext.getResources().getString(R.string.need_people),(dealsuccessnum-currentdealcount));
							holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
							holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
							holder.ticket_list_item_need_people.setText(needPeopleText);
							holder.ticket_list_item_need_people.setBackgroundDrawable(bd_no_valid);
						}else{
							// When the target is met or no counts exist, a non-empty codes array
							// shows the code layout with the formatted deal end date. Otherwise
							// both status views are hidden.
							if(ticket.getCodes()!=null&&ticket.getCodes().length>0){
								holder.ticket_list_item_code_linearlayout.setVisibility(View.VISIBLE);
								holder.ticket_list_item_text_code.setText(sdf.format(date));
								holder.ticket_list_item_need_people.setVisibility(View.GONE);
							}else{
								holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
								holder.ticket_list_item_need_people.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
		return convertView;
	}
	
	static class ViewHolder {
		BuyImageView buyImageView;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView ticket_list_item_text_name;
		TextView ticket_list_item_need_people; //还差几人
		LinearLayout ticket_list_item_code_linearlayout; //团购码布局
		TextView ticket_list_item_text_code;
	}
}
