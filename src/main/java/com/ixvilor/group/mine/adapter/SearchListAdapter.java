/*
 * Binds SimpleProduct search results to the same product_list_item layout the product list uses. A
 * row shows the image, title, sold count, discounted price and struck-through original price, a
 * sold-out label, a location line and a sub-product ribbon. The constructor initialises the shared
 * Distance instance with the application context before any row asks it for distance text.
 * ViewHolders of new rows go into a static list, which the static setNull walks to clear view
 * references.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.SimpleProduct;
import com.ixvilor.group.mine.utils.Distance;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends ArrayListAdapter<SimpleProduct> {

	LayoutInflater mInflater;
	/**
	 * Static and replaced by each constructor, so it holds only the holders of rows created since
	 * the latest adapter was built.
	 */
	private static List<ViewHolder> holders;
	
	public SearchListAdapter(Context context, List<SimpleProduct> list) {
		super(context, list);
		mInflater = LayoutInflater.from(context);
		holders = new ArrayList<ViewHolder>();
		// This runs in the constructor, before any getView, because the location line calls
		// getDistanceText on this instance.
		Distance.instance().init(mContext.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.product_list_item, null);
			holder = new ViewHolder();
			holders.add(holder);
			holder.image = (BuyImageView) convertView.findViewById(R.id.product_list_item_img);
			holder.count = (TextView) convertView.findViewById(R.id.product_list_item_count);
			holder.multipagetitle = (TextView) convertView.findViewById(R.id.product_list_item_multipagetitle);
			holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
			holder.priceOff = (TextView) convertView.findViewById(R.id.product_list_item_price_off);
			holder.priceRaw = (TextView) convertView.findViewById(R.id.product_list_item_price_raw);
			
			holder.imageKill = (ImageView) convertView.findViewById(R.id.ribbon_kill);
			holder.imagePhone = (ImageView) convertView.findViewById(R.id.ribbon_phone);
			holder.ribbon_android=(ImageView) convertView.findViewById(R.id.ribbon_android);
			holder.imageNew = (ImageView) convertView.findViewById(R.id.ribbon_new);
			
			holder.reloadButton = (Button) convertView.findViewById(R.id.product_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.product_list_item_img_prg);
			holder.tv_district = (TextView) convertView.findViewById(R.id.pro_district);
			holder.soldOut = (ImageView) convertView.findViewById(R.id.soldout);
			
			// This uses the plain tag rather than the keyed tag the product list adapter uses, and
			// the reuse branch reads it back the same way.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Every row gets 0 top and 8 bottom padding, reapplied on each bind.
		convertView.setPadding(0, 0, 0, 8); 
		
		SimpleProduct product = (SimpleProduct) getItem(position);
		if(product!= null){

			holder.image.setReloadView(holder.reloadProgressBar, holder.reloadButton);
			
			// The reload views are attached before setUrl. The app-wide productDefault image is
			// passed along, with FIT_XY for both scale-type arguments.
			holder.image.setUrl(product.getWsdImg(), IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
			holder.multipagetitle.setText(product.getTitle());
			
			String text = String.format("%s", product.getCurrentDealCount());
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF999999);
			spannable.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.count.setText(spannable);
			
			text = String.format("%s", product.getPriceOff());
			spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			colorSpan = new ForegroundColorSpan(0xFFFF6600);
			spannable.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceOff.setText(spannable);
			spannable = new SpannableStringBuilder(mContext.getString(R.string.str_yuan_sign));
			
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			colorSpan = new ForegroundColorSpan(0xFFFF6600);
			spannable.setSpan(colorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.danwei.setText(spannable);
			
			text = String.format("%s", product.getPrice());
			text = String.format(mContext.getResources().getString(R.string.org_price), text);
			spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new ForegroundColorSpan(0xFF999999), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Because the strikethrough begins at index 1, the leading character of the
			// original-price text is not struck, while the color span covers the whole text.
			spannable.setSpan(new StrikethroughSpan(), 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceRaw.setText(spannable);
			
			//标记为"1"时显示售罄标签
			holder.soldOut.setVisibility(View.GONE);
			// The label starts hidden, and only a flag of exactly "1" shows it. A flag of "0", an
			// empty flag or any other value leaves it hidden.
			if(!product.getFlag().equals("")){
				if(product.getFlag().equals("1")){
					holder.soldOut.setVisibility(View.VISIBLE);
				}else if(product.getFlag().equals("0")){
					holder.soldOut.setVisibility(View.GONE);
				}
			}else{
				holder.soldOut.setVisibility(View.GONE);
			}
			
			// When both coordinates are present, the line shows the distance text from Distance.
			// If either one is empty, it falls back to the district name.
			if(!product.getLat().equals("")&&!product.getLon().equals("")){
				holder.tv_district.setText(Distance.instance().getDistanceText(product.getLat(), product.getLon()));
			}else{
				holder.tv_district.setText(product.getDistrict());
			}
			
			// Search results never show the flash-sale, new or mobile ribbons. They are hidden on
			// each bind so recycled rows drop them.
			holder.imageKill.setVisibility(View.GONE);
			holder.imageNew.setVisibility(View.GONE);
			holder.imagePhone.setVisibility(View.GONE);
			if(product.isHassub()){
				holder.ribbon_android.setVisibility(View.VISIBLE);
			}else{
				holder.ribbon_android.setVisibility(View.GONE);
			}
			
		}
		
		return convertView;
	}
	
/**
 * Clears each cached holder's view references without recycling bitmaps and keeps the list itself.
 * Later binds can still add holders, and a second call walks the same holders again.
 */
public static void setNull() {
		
		if(holders == null) return;
		for (ViewHolder h : holders) {
			h.image = null;

			h.count = null;
			h.multipagetitle = null;
			h.danwei = null;
			h.priceOff = null;
			h.priceRaw = null;

			h.imageKill = null;
			h.imagePhone = null;
			h.imageNew = null;
			h.soldOut = null;

			h.reloadButton = null;
			h.reloadProgressBar = null;

			h.tv_district = null;
		}
	}
	
	static class ViewHolder{
		BuyImageView image; //产品列表图片
		TextView count; //已售产品数量
		TextView multipagetitle;//产品标题
		TextView danwei; //单位
		TextView priceOff; //折扣价
		TextView priceRaw;//产品原价
		
		ImageView imageKill;//秒杀标签
		ImageView imagePhone;//手机专享标签
		ImageView imageNew;//新品标签
		ImageView soldOut;//已售完的标签
		
		Button  reloadButton;//重新加载按钮
		ProgressBar reloadProgressBar;
		
		TextView tv_district;
		
		ImageView ribbon_android;//含有子商品列表
		
		
	}

}
