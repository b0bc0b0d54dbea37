/*
 * Holds one delivery address as strings that start empty, with defaultAdd marking whether it is
 * the user's default; isDefault turns that flag into a boolean.
 */
package com.ixvilor.group.mine.domain;

public class Address {

	/**
	 * Every field starts as an empty string, so getters return "" rather than null until a setter
	 * stores something else.
	 */
	private String id = "";
	private String name = "";
	private String phone = "";
	private String province = "";
	private String city = "";
	private String district = "";
	private String detail = "";
	private String postcode = "";
	private String defaultAdd = "";	// "1"为默认地址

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getDefaultAdd() {
		return defaultAdd;
	}

	public void setDefaultAdd(String defaultAdd) {
		this.defaultAdd = defaultAdd;
	}

	public boolean isDefault() {
		// Calling equals on the literal keeps this false, instead of failing, when defaultAdd was
		// set to null; any value other than "1" means not default.
		return "1".equals(defaultAdd);
	}
}
