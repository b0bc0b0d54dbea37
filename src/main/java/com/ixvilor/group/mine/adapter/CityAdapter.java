/*
 * Renders a flat list of strings for SelectCityActivity, in which some positions are section
 * titles using citytitle and the rest are city rows using select_city_item. Which positions are
 * titles depends on the size of the activity's recentDataList. Setting the flag to true turns
 * every position into a plain city row. The view tag tells the two layouts apart when rows are
 * recycled.
 */
package com.ixvilor.group.mine.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.SelectCityActivity;

import java.util.List;

public class CityAdapter extends ArrayListAdapter<String> {
	private SelectCityActivity mContext;
	/**
	 * When true, getView treats every position as a city row. It changes only through setFlag.
	 */
	private Boolean flag = false;
	private LayoutInflater inflater;
	
	public CityAdapter(SelectCityActivity context,List<String>  list){
		super(list);
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = view;
		Boolean isTitle = false;
		if(!flag){
			if(mContext.recentDataList!=null&&mContext.recentDataList.size()>0){
				// When recent cities exist, titles sit at 0, 2 and just after the recent block.
				// For example, four recent entries put titles at 0, 2 and 7.
				if(position==0 || position ==2 || position==mContext.recentDataList.size()+3){
					isTitle = true;
				}else{
					isTitle = false;
				}
			}else{
				if(position ==0 || position==2 ){
					isTitle=true;
				}else{
					isTitle=false;
				}
			}
		}else{
			isTitle = false;
		}
		if(isTitle == true){
			// Title views carry the tag "1" and item views carry a null tag. A recycled view of
			// the other kind is therefore replaced with a fresh inflate.
			if (view==null||view.getTag()==null) {
				 result = inflater.inflate(R.layout.citytitle,null);
			}
			result.setTag("1");
			TextView title = (TextView) result.findViewById(R.id.city_title);
			String cityName = (String) getItem(position);
			if (cityName != null) {
				title.setText(cityName);
			}
		}else{
			if(view==null||view.getTag()!=null){
				result = inflater.inflate(R.layout.select_city_item, null);
			}
			result.setTag(null);
			TextView itemText = (TextView) result.findViewById(R.id.select_city_item_text);
			String cityName = (String) getItem(position);
			if (cityName != null) {
				itemText.setText(cityName);
			}
		}
		return result;
	}
	
	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}
}
