/*
 * Formats the distance between a target location and the user as localized text, choosing a
 * kilometre or metre format string. One eagerly created instance holds an Android Context, and
 * init must set it before any getDistanceText call. Each of the three overloads hands the
 * calculation to IxvilorApp.getDistance. They differ in where the coordinates come from: one
 * "lat,lon" string, two separate strings, or the location stored in the app's user info. A user
 * latitude or longitude of exactly zero counts as unknown and yields the no-location text.
 */
package com.ixvilor.group.mine.utils;

import android.content.Context;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;

public class Distance {

	private Context mContext;

	private static Distance distance = new Distance();

	private Distance() {

	}

	public static Distance instance() {
		return distance;
	}

	public void init(Context c) {
		mContext = c;
	}

	/**
	 * cinemaGeo must split on a comma into exactly two parts, or the no-location text is returned;
	 * parts that are not numbers throw NumberFormatException. Only this overload puts the
	 * distance_tag text in front.
	 */
	public String getDistanceText(String cinemaGeo, double geoLatitude,
			double geoLongitude) {
		if (mContext == null) { 
			throw new RuntimeException(
					mContext.getString(R.string.str_prompt_init_distance_class));
		}

		String[] geoArray = cinemaGeo.split(",");
		if (geoArray.length != 2) {
			return mContext.getText(R.string.no_location).toString();
		}

		double cinemaLatitude = Double.parseDouble(geoArray[0]);
		double cinemaLongitude = Double.parseDouble(geoArray[1]);
		if (geoLatitude == 0 || geoLongitude == 0)
			return mContext.getText(R.string.no_location).toString();

		StringBuilder sb = new StringBuilder(mContext.getText(
				R.string.distance_tag).toString());
		double distance = IxvilorApp.getDistance(cinemaLatitude,
				cinemaLongitude, geoLatitude, geoLongitude);
		// Any value above 1000 is divided into kilometres, so 2500 passes 2.5 to the km format.
		// Exactly 1000 stays in the metre branch, where 850.7 is truncated to 850.
		if (distance > 1000) {
			sb.append(String.format(mContext.getText(
					R.string.distance_km_mode_format).toString(),
					distance / 1000));
		} else {
			sb.append(String.format(mContext.getText(
					R.string.distance_m_mode_format).toString(), (int) distance));
		}

		return sb.toString();
	}

	public String getDistanceText(String proLatitude, String proLongitude,
			double mylat, double mylon) {

		if (mContext == null) {
			throw new RuntimeException(
					mContext.getString(R.string.str_prompt_init_distance_class));
		}
        // Parsing happens before the zero check, so malformed strings throw even when the user
        // location is unknown.
        double nearLatitude = Double.parseDouble(proLatitude);
        double nearLongitude = Double.parseDouble(proLongitude);
		String res = "";
		if (mylat == 0 || mylon == 0)
			return mContext.getText(R.string.no_location).toString();
		else {
			double distance = IxvilorApp.getDistance(nearLatitude, nearLongitude,
					mylat, mylon);
			if (distance > 1000) {
				res = String.format(mContext.getText(
						R.string.distance_km_mode_format).toString(),
						distance / 1000);
			} else {
				res = String.format(mContext.getText(
						R.string.distance_m_mode_format).toString(),
						(int) distance);
			}
		}
		return res;
	}

	public String getDistanceText(String lat, String lon) {

		if (mContext == null) {
			throw new RuntimeException(
					mContext.getString(R.string.str_prompt_init_distance_class));
		}
		double nearLatitude = Double.parseDouble(lat);
		double nearLongitude = Double.parseDouble(lon);
		String res = "";

		// The user position is read from the app-wide user info on each access, not from
		// parameters.
		if (IxvilorApp.app.userInfo.getLocation().getLatitude() == 0
				|| IxvilorApp.app.userInfo.getLocation().getLongitude() == 0) {
			return mContext.getText(R.string.no_location).toString();
		} else {
			double distance = IxvilorApp.getDistance(nearLatitude, nearLongitude,
					IxvilorApp.app.userInfo.getLocation().getLatitude(),
					IxvilorApp.app.userInfo.getLocation().getLongitude());
			if (distance > 1000) {
				res = String.format(mContext.getText(
						R.string.distance_km_mode_format).toString(),
						distance / 1000);
			} else {
				res = String.format(mContext.getText(
						R.string.distance_m_mode_format).toString(),
						(int) distance);
			}
		}
		return res;
	}
}
