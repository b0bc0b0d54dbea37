/*
 * A top-level category with id, count, name, code, a checked flag and its list of second-level
 * SubCategore entries; hasSub tells whether that list has any entry.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Categorie implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String number = "";
	private String name = "";
	private String code = "";
	/**
	 * Starts as an empty list, but the setter can store null, which hasSub allows for.
	 */
	private List<SubCategore> subCategores = new ArrayList<SubCategore>();
	private boolean checked = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<SubCategore> getSubCategores() {
		return subCategores;
	}

	public void setSubCategores(List<SubCategore> subCategores) {
		this.subCategores = subCategores;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean hasSub() {
		// False for both a null list and an empty one.
		return subCategores != null && subCategores.size() > 0;
	}

	/**
	 * 二级分类，字段由XML2Categorie直接填写
	 */
	public static class SubCategore implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * These are public fields without accessors, so writers set them directly.
		 */
		public String id = "";
		public String number = "";
		public String name = "";
		public String code = "";
		public String type = "";	// 所属一级分类的id
		/**
		 * SubCategorieAdapter reads this to set each row's checkbox.
		 */
		public boolean isChecked = false;
	}
}
