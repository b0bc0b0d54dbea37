/*
 * Drives a PinnedHeaderListView of SimpleProduct deals. The first row is a header view supplied
 * from outside, followed by one product_list_item row per list entry. getCount, getItem and
 * getView all shift by one to make room for the header, and two view types keep the header out of
 * product-row recycling. Scrolling forwards the first visible position to the list's header setup,
 * and the pinned-header state callback tells a DrawListener whether the header should be drawn.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.utils.Distance;
import com.ixvilor.group.mine.widget.BuyImageView;
import com.ixvilor.group.mine.widget.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

public class IndexAdapter extends ArrayListAdapter<SimpleProduct> implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

	/**
	 * The list is static, so every instance shares it. Each constructor call replaces it with an
	 * empty list, and getView appends every holder it creates.
	 */
	private static List<ViewHolder> holders;
	int i;
	private LayoutInflater mInflater;
	private int lastItem = 0;

	int inflateCount;

	private View hideViewGroup;
	/**
	 * getPinnedHeaderState calls this listener, so it must be set through setDrawListener before
	 * the list first asks for header state.
	 */
	public DrawListener drawListener;

	public void setHideViewGroup(View hideViewGroup) {
		this.hideViewGroup = hideViewGroup;
	}

	/**
	 * getPinnedHeaderState calls add when the pinned header is visible and remove when it is
	 * hidden. It makes this call on every state query, not only when the state changes.
	 */
	public interface DrawListener {
		public void add();

		public void remove();
	}

	public IndexAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
		holders = new ArrayList<ViewHolder>();
	}

	/**
	 * Position 0 is the header, so adapter position p maps to list index p - 1. For example,
	 * position 3 returns mList index 2.
	 */
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position - 1);
	}

	/**
	 * 
	 * @return 真实数据个数+1 针对头部视图
	 */
	public int getCount() {
		return super.getCount() + 1;
	}

	private View mFirstVisibleView;

	/**
	 * This view is returned unchanged for position 0, so it must be set before the list first
	 * draws.
	 */
	public void setmFirstVisibleView(View mFirstVisibleView) {
		this.mFirstVisibleView = mFirstVisibleView;

	}

	final int TYPE_HEADER = 0;
	final int TYPE_PRODUCT = 1;

	/**
	 * A separate type for position 0 stops the list from handing the header to a product slot, or
	 * a product row to the header slot.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		} else {
			return TYPE_PRODUCT;
		}
	}

	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SimpleProduct product = null;
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_HEADER:
				convertView = mFirstVisibleView;
				break;
			case TYPE_PRODUCT:

				convertView = mInflater.inflate(R.layout.product_list_item,
						null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
				holders.add(holder);
				break;
			}
		} else {
			// A recycled header is returned untouched. Only product views carry a holder in their
			// tag.
			if (type == TYPE_PRODUCT) {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		if (type == TYPE_PRODUCT) {
			product = mList.get(position - 1);
			// A bottom padding of 8 pixels is applied again on every bind.
			convertView.setPadding(0, 0, 0, 8);
			if (product != null) {
				// The reload progress bar and button are attached before setUrl, so the image view
				// already has them when the URL is set.
				holder.image.setReloadView(holder.reloadProgressBar,
						holder.reloadButton);
				holder.image.setUrl(product.getWsdImg(),
						IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY,
						ImageView.ScaleType.FIT_XY);

				holder.multipagetitle.setText(product.getTitle());
				// 已买
				String param = String.format("%s",
						product.getCurrentDealCount());
				SpannableStringBuilder ss = new SpannableStringBuilder(param);
				ss.setSpan(new ForegroundColorSpan(0xff999999), 0,
						param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.count.setText(ss);
				// 打几折
				param = String.format("%s", product.getPriceOff());
				ss = new SpannableStringBuilder(param);
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
						param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xffff6600), 0,
						param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.priceOff.setText(ss);
				// 单位
				ss = new SpannableStringBuilder(
						mContext.getString(R.string.str_yuan_sign));
				// Bold and the orange colour cover only the first character of str_yuan_sign.
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(0xffff6600), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.danwei.setText(ss);

				// 原价
				param = String.format("%s", product.getPrice());
				param = String.format(mContext.getResources().getString(
						R.string.org_price), param);
				ss = new SpannableStringBuilder(param);
				ss.setSpan(new ForegroundColorSpan(0xff999999), 0,
						param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The strikethrough starts at index 1, so the first character of the formatted
				// org_price string is not struck. The grey colour still covers the whole string.
				ss.setSpan(new StrikethroughSpan(), 1, param.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				holder.priceRaw.setText(ss);

				
				// The sold-out marker appears only for flag "1". A flag of "0", an empty flag or
				// any other value leaves it hidden.
				holder.soldOut.setVisibility(View.GONE);
				if(!product.getFlag().equals("")){
					if(product.getFlag().equals("1")){
						holder.soldOut.setVisibility(View.VISIBLE);
					}else if(product.getFlag().equals("0")){
						holder.soldOut.setVisibility(View.GONE);
					}
				}else{
					holder.soldOut.setVisibility(View.GONE);
				}
			
				// Distance text requires both coordinates to be non-empty. Otherwise the product's
				// district name is shown instead.
				if(!product.getLat().equals("")&&!product.getLon().equals("")){
					holder.tv_district.setText(Distance.instance().getDistanceText(product.getLat(), product.getLon()));
				}else{
					holder.tv_district.setText(product.getDistrict());
				}

				// 是否是秒杀
				holder.imageKill.setVisibility(View.GONE);

				// The new ribbon is shown only when judgeNewIsProduct returns true for the
				// product's start time.
				if (!judgeNewIsProduct(product.getStarttime())) {
					holder.imageNew.setVisibility(View.GONE);
				} else {
					holder.imageNew.setVisibility(View.VISIBLE);
				}
				if (product.isHassub()) {
					holder.ribbon_android.setVisibility(View.VISIBLE);
				} else {
					holder.ribbon_android.setVisibility(View.GONE);
				}
				// 是否是电话团购

				holder.imagePhone.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.image = (BuyImageView) convertView
				.findViewById(R.id.product_list_item_img);
		holder.count = (TextView) convertView
				.findViewById(R.id.product_list_item_count);
		holder.multipagetitle = (TextView) convertView
				.findViewById(R.id.product_list_item_multipagetitle);
		holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
		holder.priceOff = (TextView) convertView
				.findViewById(R.id.product_list_item_price_off);
		holder.priceRaw = (TextView) convertView
				.findViewById(R.id.product_list_item_price_raw);
		holder.imageKill = (ImageView) convertView
				.findViewById(R.id.ribbon_kill);
		holder.imagePhone = (ImageView) convertView
				.findViewById(R.id.ribbon_phone);
		holder.ribbon_android = (ImageView) convertView
				.findViewById(R.id.ribbon_android);
		holder.imageNew = (ImageView) convertView.findViewById(R.id.ribbon_new);
		holder.reloadButton = (Button) convertView
				.findViewById(R.id.product_list_item_img_btn);
		holder.reloadProgressBar = (ProgressBar) convertView
				.findViewById(R.id.product_list_item_img_prg);
		holder.tv_district = (TextView) convertView
				.findViewById(R.id.pro_district);
		holder.soldOut   = (ImageView) convertView
				.findViewById(R.id.soldout);
		
		return holder;
	}

	static class ViewHolder {
		BuyImageView image;
		TextView count;
		TextView multipagetitle;
		TextView danwei;
		TextView priceOff;
		TextView priceRaw;
		ImageView imageKill;
		ImageView imagePhone;
		ImageView ribbon_android;
		ImageView imageNew;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView tv_district;
		ImageView soldOut;
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// configureHeaderView receives the raw first visible position, header row included. Any
		// exception it throws is swallowed, so scrolling carries on.
		if (view instanceof PinnedHeaderListView) {
			try {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			} catch (Exception e) {
			}
		}

	}

	@Override
	public int getPinnedHeaderState(int position) {

		// 0: header hidden, 1: header visible
		if (position < 1) {
			drawListener.remove();
			return PINNED_HEADER_GONE;
		} else {
			drawListener.add();
			return PINNED_HEADER_VISIBLE;
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// This only records the position in lastItem. The header view passed in is not changed
		// here.
		lastItem = position;
	}

	public void setDrawListener(DrawListener drawListener) {
		this.drawListener = drawListener;
	}
}
