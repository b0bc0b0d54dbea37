/*
 * Binds Product items to product_list_item rows. A row shows the image, title, sold count,
 * discounted price and struck-through original price, district, a sold-out label, and ribbons for
 * flash sale, new, mobile-only and sub-product states. Each newly inflated row's ViewHolder is
 * stored under the tag_first key and also added to a static list shared by every instance. The
 * static setNull uses that list later to recycle each row's bitmap and drop its view references.
 * The scroll callbacks do nothing.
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.utils.Logger;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends ArrayListAdapter<Product> implements OnScrollListener{
	LayoutInflater mInflater;
	/**
	 * Static, so one list serves all instances. Each constructor replaces it, and holders
	 * collected before that are no longer reached by setNull.
	 */
	private static List<ViewHolder> holders;
	int oldVisibleItem = 0;
	public ProductListAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		holders = new ArrayList<ViewHolder>();
	}

	
    
	public ProductListAdapter(Context context, List<Product> list) {
		super(context, list);
		holders = new ArrayList<ViewHolder>();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Product product = (Product) getItem(position);
		Logger.d("product", product.getFinePrint()+".....");
		ViewHolder holder = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.product_list_item, null);
			holder = new ViewHolder();
			// Only newly inflated rows are added, so the list holds one holder for each row view
			// the list has created.
			holders.add(holder);
			holder.image = (BuyImageView) convertView.findViewById(R.id.product_list_item_img);
			holder.count = (TextView) convertView.findViewById(R.id.product_list_item_count);
			holder.multipagetitle = (TextView) convertView.findViewById(R.id.product_list_item_multipagetitle);
			holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
			holder.priceOff = (TextView) convertView.findViewById(R.id.product_list_item_price_off);
			holder.priceRaw = (TextView) convertView.findViewById(R.id.product_list_item_price_raw);
			
			holder.imageKill = (ImageView) convertView.findViewById(R.id.ribbon_kill);
			holder.imagePhone = (ImageView) convertView.findViewById(R.id.ribbon_phone);
			holder.imageNew = (ImageView) convertView.findViewById(R.id.ribbon_new);
			
			holder.ribbon_android=(ImageView) convertView.findViewById(R.id.ribbon_android);
			
			holder.reloadButton = (Button) convertView.findViewById(R.id.product_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.product_list_item_img_prg);
			holder.tv_district = (TextView) convertView.findViewById(R.id.pro_district);
			holder.soldOut = (ImageView) convertView.findViewById(R.id.soldout);
			// Stored under the tag_first key, so the reuse branch must read it with the same key;
			// the plain getTag would not return this holder.
			convertView.setTag(R.id.tag_first, holder);
		}else{
			holder = (ViewHolder) convertView.getTag(R.id.tag_first);
		}
		
		// Padding is reset on every bind because a recycled row may still carry the reduced top
		// padding that the ribbon branches below set for an earlier item.
		convertView.setPadding(0, 8, 0, 8); 
		
		if(product != null){
			
			Logger.d("product", "-------------\t");
			holder.image.setReloadView(holder.reloadProgressBar, holder.reloadButton);
			
			holder.image.setUrl(product.getWsdImg(), IxvilorApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
			holder.multipagetitle.setText(product.getMultipagetitle());
			
			String s = String.format("%s", product.getCurrentDealCount());
			SpannableStringBuilder spannable = new SpannableStringBuilder(s);
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF999999);
			// The span covers the whole count text. SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing
			// if text is later inserted at its edges.
			spannable.setSpan(colorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.count.setText(spannable);
			
			holder.tv_district.setText(product.getDistrict());
			
			s = String.format("%s", product.getPriceOff());
			spannable = new SpannableStringBuilder(s);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			colorSpan = new ForegroundColorSpan(0xFFFF6600);
			spannable.setSpan(colorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceOff.setText(spannable);
			spannable = new SpannableStringBuilder(mContext.getString(R.string.str_yuan_sign));
			
			// The bold and color spans cover only the first character of the currency string. That
			// resource must hold at least one character, or setSpan throws.
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			colorSpan = new ForegroundColorSpan(0xFFFF6600);
			spannable.setSpan(colorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			holder.danwei.setText(spannable);
			
			s = String.format("%s", product.getPrice());
			s = String.format(mContext.getResources().getString(R.string.org_price), s);
			spannable = new SpannableStringBuilder(s);
			spannable.setSpan(new ForegroundColorSpan(0xFF999999), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The strikethrough starts at index 1, so the first character of the formatted
			// original price stays unstruck while the color span covers all of it.
			spannable.setSpan(new StrikethroughSpan(), 1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceRaw.setText(spannable);
			
			if(!product.isSellOut()){//在这里需要判断是否售罄
				holder.soldOut.setVisibility(View.GONE);
			}else{
				holder.soldOut.setVisibility(View.VISIBLE);
				//子商品标记为"0"时隐藏售罄标签
				if(product.getHassub().equals("0")){
					List<Product> subPromotionList=product.getSubProductList();
					if(subPromotionList!=null){
						int length=subPromotionList.size();
						for(int i=0;i<length;i++){
							Product subProduct=subPromotionList.get(i);
							if(subProduct.getFlag()!=null){
								if(subProduct.getFlag().equals("0")){
									holder.soldOut.setVisibility(View.GONE);
									break;
								}
								
							}
						}
					}
				}
			}
			
			// The flash-sale, mobile and sub-product ribbons each drop the top padding to 0 and
			// keep 8 at the bottom.
			if(product.getIsSk()){
				convertView.setPadding(0, 0, 0, 8);
				holder.imageKill.setVisibility(View.VISIBLE);
			}else{
				holder.imageKill.setVisibility(View.GONE);
			}
			
			// judgeNewIsProduct decides from the start time whether the new ribbon shows.
			if(!judgeNewIsProduct(product.getStartTime())){
				convertView.setPadding(0, 0, 0, 8);
				holder.imageNew.setVisibility(View.GONE);
			}else{
				holder.imageNew.setVisibility(View.VISIBLE);
			}
			
			
			
			if(product.isMobileProduct()){
				convertView.setPadding(0, 0, 0, 8);
				holder.imagePhone.setVisibility(View.VISIBLE);
			}else{
				holder.imagePhone.setVisibility(View.GONE);
			}
			//如果有子商品，显示多Android图标
			if(product.hasSub()){
				holder.ribbon_android.setVisibility(View.VISIBLE);
				convertView.setPadding(0, 0, 0, 8);
			}else{
				holder.ribbon_android.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Call this only once the rows are done with. It recycles each cached image bitmap, clears the
	 * holders' view references and sets the list to null. After that, inflating a new row would
	 * throw on holders.add until a constructor builds a new list, and a second call returns at
	 * once.
	 */
	public static void setNull() {
		if(holders == null) return;
		for (ViewHolder h : holders) {
			h.image.recycleBitmap();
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
		holders = null;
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
