/*
 * An option as an id and a value, both strings that start empty, Serializable with a fixed
 * serialVersionUID.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class Option implements Serializable {
	private static final long serialVersionUID = 1L;

	private String optionid = "";
	private String optionvalue = "";

	public String getOptionid() {
		return optionid;
	}

	public void setOptionid(String optionid) {
		this.optionid = optionid;
	}

	public String getOptionvalue() {
		return optionvalue;
	}

	public void setOptionvalue(String optionvalue) {
		this.optionvalue = optionvalue;
	}
}
