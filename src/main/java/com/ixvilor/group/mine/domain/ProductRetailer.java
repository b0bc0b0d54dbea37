/*
 * Serializable retailer record that keeps its own name and a list of branches, and reads every
 * other contact field from the first branch. Each getter returns "" when the branch list is null
 * or empty.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductRetailer implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ProductRetailerBranch> listProductRetailerBranch = null;
	
 	private String name = "";
 	
 	/**
 	 * An explicit name wins; otherwise the first branch's name is used. For example, with name ""
 	 * and branches [X, Y], the result is X's name. Because equals is called on this.name, setName
 	 * must not be given null.
 	 */
 	public String getName() {
 		String value = "";
 		if (!this.name.equals(""))
 			value = this.name;
 		else if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
 			value = listProductRetailerBranch.get(0).getName();
 		
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Site URL, phone, address, latitude and longitude all come from branch 0 only; any later
	 * branches are ignored by these getters.
	 */
	public String getSiteUrl() {
		String value = "";
		if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
			value = listProductRetailerBranch.get(0).getSiteUrl();
		return value;
	}

	public String getTel() {
		String value = "";
		if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
			value = listProductRetailerBranch.get(0).getTel();
		return value;
	}
	
	public String getAddress() {
		String value = "";
		if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
			value = listProductRetailerBranch.get(0).getAddress();
		return value;
	}
	
	public String getLat() {
		String value = "";
		if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
			value = listProductRetailerBranch.get(0).getLat();
		return value;
	}
	
	public String getLon() {
		String value = "";
		if (listProductRetailerBranch != null && listProductRetailerBranch.size() != 0)
			value = listProductRetailerBranch.get(0).getLon();
		return value;
	}
	
	public List<ProductRetailerBranch> getBranchList() {
		return listProductRetailerBranch;
	}
	
	/**
	 * Treats a null list as size 0, so callers can test for branches without their own null check.
	 */
	public int getBranchListSize() {
		return (listProductRetailerBranch == null) ? 0 : listProductRetailerBranch.size();
	}

	public void setBranchList(List<ProductRetailerBranch> branchList) {
		this.listProductRetailerBranch = branchList;
	}
}
