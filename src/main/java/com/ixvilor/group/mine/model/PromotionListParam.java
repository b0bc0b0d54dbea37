/*
 * Mutable bundle of index, curSelectedOption, the key, option and curPage strings, and an
 * XML2Product result that starts as null.
 */
package com.ixvilor.group.mine.model;

import com.ixvilor.group.mine.parser.XML2Product;

public class PromotionListParam {
	public int index = 0;
	public int curSelectedOption = 0;
	public String key = "";
	public String option = "";
	public String curPage = "";
	public XML2Product products = null;
}
