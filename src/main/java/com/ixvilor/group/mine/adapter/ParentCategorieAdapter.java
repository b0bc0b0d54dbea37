/*
 * Binds Categorie items to category rows. Each row shows a check box, an icon chosen from the
 * numeric category id, the name, a count, and an arrow that marks whether the category has
 * subcategories. Views are cached in a ViewHolder tag, and getDrawbleId maps the parsed id to an
 * icon resource.
 */
package com.ixvilor.group.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvilor.group.R;
import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.utils.Logger;

public class ParentCategorieAdapter extends ArrayListAdapter<Categorie> {
	private LayoutInflater mInflater;
	public ParentCategorieAdapter(Context context) {
		super(context);
		this.mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_parcategorie_item, null);
			holder.pic = (ImageView) convertView.findViewById(R.id.par_pic);
			holder.name = (TextView) convertView.findViewById(R.id.par_name);
			holder.count = (TextView) convertView.findViewById(R.id.par_number);
			holder.arrow = (ImageView) convertView.findViewById(R.id.par_arrow);
			holder.cb=(CheckBox) convertView.findViewById(R.id.par_id);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Categorie categorie = mList.get(position);
		if (categorie != null){
			// The check state is reapplied on every bind so a recycled row does not keep the
			// previous item's tick.
			holder.cb.setChecked(categorie.isChecked());
			if(!categorie.getId().equals("")){
				// An id that fails to parse leaves id at 0, so "abc" gets the same all icon as
				// "0", while "3" gets the play icon.
				int id=0;
				try{
					id=Integer.parseInt(categorie.getId());
				}catch(NumberFormatException e){
					
				}
				if(getDrawbleId(id)!=-1){
					Logger.d("nullexception",holder.pic+"-----------");
					Logger.d("nullexception", getDrawbleId(id)+"-----------");
					holder.pic.setBackgroundResource(getDrawbleId(id));
				}
			}
			holder.name.setText(categorie.getName());
			holder.count.setText(categorie.getNumber());
			if(categorie.hasSub()){
				holder.arrow.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the arrow's space, so the text lines up across
				// rows with and without subcategories.
				holder.arrow.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Ids 0 to 9 each get their own icon. Any other value, negative or above 9, falls back to the
	 * all icon, so 12 gives R.drawable.all.
	 */
	public int getDrawbleId(int type){
		int id = 0;
		switch (type) {
		case 0:
			id = R.drawable.all;
			break;
		case 1:
			id = R.drawable.food;
			break;
		case 2:
			id = R.drawable.movie;
			break;
		case 3:
			id = R.drawable.play;
			break;
		case 4:
			id = R.drawable.life;
			break;
		case 5:
			id = R.drawable.travel;
			break;
		case 6:
			id = R.drawable.hotel;
			break;
		case 7:
			id = R.drawable.hot;
			break;
		case 8:
			id = R.drawable.shopping;
			break;
		case 9:
			id = R.drawable.other;
			break;
		default:
			id = R.drawable.all;
			break;
		}
		
		return id;
	}
	
	static class ViewHolder{
	    ImageView pic;
	    CheckBox cb;
	    TextView name;
	    TextView count;
	    ImageView arrow;
	}
}
