/*
 * Serializable description of one selectable product attribute: an id, a display label, its list
 * of Option values, and the index of the value the user picked.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductProperty implements Serializable {
	private static final long serialVersionUID = 1L;

	private String attrid = "";          // 属性id
	private String showlabel = "";       // 属性名称
	private List<Option> listOptions = null; // 属性可选值列表

	/**
	 * Starts at 0, so the first entry counts as picked until it is set; the setter does no range
	 * check against listOptions.
	 */
	private int optionIndex = 0;         // 选择的属性值

	public String getAttrid() {
		return attrid;
	}

	public void setAttrid(String attrid) {
		this.attrid = attrid;
	}

	public String getShowlabel() {
		return showlabel;
	}

	public void setShowlabel(String showlabel) {
		this.showlabel = showlabel;
	}

	public List<Option> getListOptions() {
		return listOptions;
	}

	public void setListOptions(List<Option> listOptions) {
		this.listOptions = listOptions;
	}

	public int getOptionIndex() {
		return optionIndex;
	}

	public void setOptionIndex(int optionIndex) {
		this.optionIndex = optionIndex;
	}
}
