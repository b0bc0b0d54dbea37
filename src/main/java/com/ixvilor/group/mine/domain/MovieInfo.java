/*
 * Display data for one film: poster image, name, release date, cast, director, genre and running
 * time. All are kept as strings that start empty, and the class is Serializable with a fixed
 * serialVersionUID.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class MovieInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String img = "";
	private String name = "";
	private String showdate = "";
	private String star = "";
	private String director = "";
	private String type = "";
	/**
	 * Kept as text, so its unit and format are whatever the source supplied.
	 */
	private String duration = "";

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShowdate() {
		return showdate;
	}

	public void setShowdate(String showdate) {
		this.showdate = showdate;
	}

	public String getStar() {
		return star;
	}

	public void setStar(String star) {
		this.star = star;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
