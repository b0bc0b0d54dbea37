/*
 * Feeds a Gallery with banner images that repeat without end. Once a URL array is set, the adapter
 * reports Integer.MAX_VALUE items and maps each position back onto the array by remainder, so the
 * user can keep scrolling forward. setList swaps the array and triggers a redraw.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.BaseAdapter;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.mine.widget.BuyImageView;

/**
 * 首页横幅图片的适配器。数量取一个很大的值使画廊可以一直向后滑，位置对图片数取模
 */
public class AdvAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Null until setList is called; getCount reports zero while it is null or empty, so the modulo
	 * lookups below are not reached for an empty banner.
	 */
	private String[] mImageUrls;

	public AdvAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(String[] imageUrls) {
		this.mImageUrls = imageUrls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mImageUrls == null || mImageUrls.length == 0) {
			return 0;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With three URLs, position 7 gives 7 % 3 = 1, which is the second URL.
		return mImageUrls[position % mImageUrls.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuyImageView imageView;
		// Only a recycled BuyImageView is reused; any other view is replaced by a fresh one sized
		// to fill the gallery cell.
		if (convertView instanceof BuyImageView) {
			imageView = (BuyImageView) convertView;
		} else {
			imageView = new BuyImageView(mContext);
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		imageView.setUrl(mImageUrls[position % mImageUrls.length], IxvilorApp.app.productDefault,
				ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
		return imageView;
	}
}
