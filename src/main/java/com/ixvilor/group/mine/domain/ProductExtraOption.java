/*
 * Holds one choice among a product's extra options: a display name, an optional value, a limit and
 * a current count, all kept as text.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class ProductExtraOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = null;	// 为null时用name
	/**
	 * limit and current are text, so any comparison between them needs parsing by the caller.
	 */
	private String limit = "";
	private String current = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLimit() {
		return limit;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}
}
