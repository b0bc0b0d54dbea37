/*
 * Describes one topic entry: an id, name, image, two links, a type code and a target, all strings
 * defaulting to empty.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class Topics implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String name = "";
	private String img = "";
	private String surl = "";
	private String url = "";
	/**
	 * Because meaning sits in single characters, a reader must check the length before taking the
	 * first or second character; the empty default has neither.
	 */
	private String type = "";	// 首字符: 1 专题列表 / 2 网页 / 3 其他；第二字符为1时可看地图
	private String target = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getSurl() {
		return surl;
	}

	public void setSurl(String surl) {
		this.surl = surl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
