/*
 * One screening format for a day, with its start times packed into a single comma-separated
 * string.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class MovieShowTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type = "";	// 2d / 3d / iMax
	/**
	 * Split this on commas to get the individual times.
	 */
	private String tlist = "";	// "10:30,13:00"

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTlist() {
		return tlist;
	}

	public void setTlist(String tlist) {
		this.tlist = tlist;
	}
}
