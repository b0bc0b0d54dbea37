/*
 * Binds Address items into address_list_item rows of an Android list, reusing recycled rows
 * through a ViewHolder kept in each view's tag. Each row shows the name, the city joined to the
 * district, the detail text, and a marker that appears only for the default address.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Address;

import java.util.List;

public class AddressAdapter extends ArrayListAdapter<Address> {
	
	   LayoutInflater mInflater;
	public AddressAdapter(Context context,List<Address>  list){
		super(context,list);	
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout once and caches its four TextViews in the tag. A recycled
		// row just reads that holder back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.address_list_item, null);
			holder.selected = (TextView) convertView.findViewById(R.id.selected);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userAddrss = (TextView) convertView.findViewById(R.id.user_address);
			holder.userCity = (TextView) convertView.findViewById(R.id.user_city);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		Address address = (Address) getItem(position);
		// A null item skips binding, so the row keeps whatever it last showed.
		if (address != null) {
		   // defaultAdd must equal "1" to show the marker. INVISIBLE rather than GONE keeps the
		   // marker's space, so the text stays aligned across rows.
		   if(address.getDefaultAdd().equals("1")){
			   holder.selected.setVisibility(View.VISIBLE);
		   }else{
			   holder.selected.setVisibility(View.INVISIBLE);
		   }
			holder.userName.setText(address.getName());
			// No separator is added, so city "A" and district "B" display as "AB".
			holder.userCity.setText(address.getCity()+address.getDistrict());
			holder.userAddrss.setText(address.getDetail());
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView selected;
		TextView userName;
		TextView userCity;
		TextView userAddrss;
	}
}
