/*
 * One day of a schedule: its date string and the MovieShowTime entries for that day, in a list
 * that starts empty.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieScheduleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String date = "";	// yyyyMMdd
	/**
	 * The setter stores the given list itself, so later changes the caller makes to it show here.
	 */
	private List<MovieShowTime> showTimeList = new ArrayList<MovieShowTime>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<MovieShowTime> getShowTimeList() {
		return showTimeList;
	}

	public void setShowTimeList(List<MovieShowTime> showTimeList) {
		this.showTimeList = showTimeList;
	}
}
