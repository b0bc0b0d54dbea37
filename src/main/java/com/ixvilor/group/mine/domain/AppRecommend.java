/*
 * Describes one recommended app by name, version, size, image, link, and short and long text, all
 * as strings that start empty.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class AppRecommend implements Serializable {
	/**
	 * A fixed value stops Java serialization from computing an id from the class structure, which
	 * would change whenever the members change.
	 */
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String ver = "";
	private String size = "";
	private String img = "";
	private String url = "";
	private String brief = "";
	private String intro = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
}
