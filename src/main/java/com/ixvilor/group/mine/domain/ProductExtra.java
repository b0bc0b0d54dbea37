/*
 * Serializable holder of one text string, empty by default, and a list of ProductExtraOption
 * entries that stays null until setOptionList is called.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductExtra implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String extraText = "";
	List<ProductExtraOption> listProductExtraOption = null;
	
	public String getText() {
		return extraText;
	}

	public void setText(String text) {
		this.extraText = text;
	}
	
	public List<ProductExtraOption> getOptionList() {
		return listProductExtraOption;
	}

	public void setOptionList(List<ProductExtraOption> optionList) {
		this.listProductExtraOption = optionList;
	}
}
