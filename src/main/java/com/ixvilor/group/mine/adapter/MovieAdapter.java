/*
 * Binds MovieInfo entries into movie_list_item rows, showing the poster image plus the name, show
 * date, stars, director, type and duration. A ViewHolder kept in each row's tag caches the child
 * views, so recycled rows skip the findViewById lookups. The second constructor also passes an
 * initial list to the base class.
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
import com.ixvilor.group.mine.domain.MovieInfo;
import com.ixvilor.group.mine.widget.BuyImageView;

import java.util.List;

public class MovieAdapter extends ArrayListAdapter<MovieInfo> {

	private LayoutInflater mInflater;

	public MovieAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
	}

	public MovieAdapter(Context context, List<MovieInfo> list) {
		super(context, list);
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is fetched and used without a null check. A null entry would fail at the first
		// getter below.
		MovieInfo movieInfo = (MovieInfo) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.movie_list_item, null);
			holder = new ViewHolder();
			holder.image = (BuyImageView) convertView
					.findViewById(R.id.movie_img);
			holder.reloadButton = (Button) convertView
					.findViewById(R.id.reload_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.reload_img_prg);

			holder.movieName = (TextView) convertView
					.findViewById(R.id.movie_name);
			holder.showTime = (TextView) convertView
					.findViewById(R.id.show_time);
			holder.actors = (TextView) convertView.findViewById(R.id.actors);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.movieTime = (TextView) convertView
					.findViewById(R.id.movie_time);
			holder.director = (TextView) convertView.findViewById(R.id.director);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The reload views are attached on every bind, because a recycled row may now show a
		// different movie. They are handed over before setUrl.
		holder.image.setReloadView(holder.reloadProgressBar,
				holder.reloadButton);
		// This call passes the app-wide bmLoadSmall bitmap with FIT_XY and CENTER as its two scale
		// types.
		holder.image.setUrl(movieInfo.getImg(),
				IxvilorApp.app.bmLoadSmall,
				ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER);

		holder.movieName.setText(movieInfo.getName());

		holder.showTime.setText(movieInfo.getShowdate());

		holder.actors.setText(movieInfo.getStar());

		holder.director.setText(movieInfo.getDirector());

		holder.type.setText(movieInfo.getType());

		holder.movieTime.setText(movieInfo.getDuration());

		return convertView;
	}

	static class ViewHolder {
		BuyImageView image;
		/**
		 * The reload button and progress bar are only handed to the image view. This adapter never
		 * shows or hides them itself.
		 */
		Button reloadButton;
		ProgressBar reloadProgressBar;
		
		TextView movieName;
		TextView showTime;
		TextView actors; // 主演
		TextView type; // 类型
		TextView movieTime; // 片长
		TextView director; // 导演
	}
}
