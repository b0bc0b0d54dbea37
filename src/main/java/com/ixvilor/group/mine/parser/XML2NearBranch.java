/*
 * Parses nearby merchants, each <branch> holding its own <product> deals, into NearBranch objects
 * plus one flat list of all products. endElement checks the open product first, then the open
 * branch, then top-level fields, so a tag such as <name> or <lat> goes to the innermost open
 * object. Each finished product goes into its branch's list when a branch is open, and always into
 * the flat list returned by getList. add merges successive pages, and lastLoadCount records how
 * many branches the latest page held.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.NearBranch;
import com.ixvilor.group.mine.domain.SimpleProduct;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 附近的商户（&lt;branch&gt;），每个商户带它的团购（&lt;product&gt;）
 */
public class XML2NearBranch extends XML2Obj<SimpleProduct> {
	/**
	 * "0" 有数据，"1" 没有更多
	 */
	public String result = "";
	/**
	 * 原始xml，由InfoLoader填写
	 */
	public String xml = "";
	/**
	 * 最近一页的商户数
	 */
	public int lastLoadCount = 0;

	private List<NearBranch> nearBranchs = new ArrayList<NearBranch>();
	private List<SimpleProduct> simpleProducts = new ArrayList<SimpleProduct>();
	private NearBranch nearBranch = null;
	private SimpleProduct product = null;
	private int cuttotal = 0;
	private StringBuffer buffer = null;

	public List<NearBranch> getNearBranchs() {
		return nearBranchs;
	}

	/**
	 * 所有商户的团购，按商户顺序
	 */
	public List<SimpleProduct> getSimpleProducts() {
		return simpleProducts;
	}

	/**
	 * 总页数
	 */
	public int getCuttotal() {
		return cuttotal;
	}

	public void setCuttotal(int cuttotal) {
		this.cuttotal = cuttotal;
	}

	/**
	 * 商户数
	 */
	public int getSize() {
		// nearBranchs is only cleared in this class, never set to null.
		return nearBranchs == null ? 0 : nearBranchs.size();
	}

	/**
	 * 把另一页的商户和团购接到后面
	 */
	public void add(XML2NearBranch near) {
		if (near == null) {
			return;
		}
		// Appends both lists; this instance's cuttotal and result are left unchanged.
		nearBranchs.addAll(near.getNearBranchs());
		simpleProducts.addAll(near.getSimpleProducts());
		lastLoadCount = near.lastLoadCount;
	}

	@Override
	public List<SimpleProduct> getList() {
		return getSimpleProducts();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		nearBranchs.clear();
		simpleProducts.clear();
		nearBranch = null;
		product = null;
	}

	@Override
	public void endDocument() throws SAXException {
		// Counted here so that add can copy it; a page with no <branch> gives 0.
		lastLoadCount = nearBranchs.size();
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("branch")) {
			nearBranch = new NearBranch();
		} else if (localName.equals("product")) {
			product = new SimpleProduct();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		// Product fields are checked before branch fields, so a deal's <name> does not overwrite
		// its merchant's name.
		if (product != null) {
			if (localName.equals("product")) {
				if (nearBranch != null) {
					// A product outside any branch still goes into the flat list below.
					nearBranch.getList().add(product);
				}
				simpleProducts.add(product);
				product = null;
			} else {
				XML2Index.setSimpleProductValue(product, localName, text);
			}
		} else if (nearBranch != null) {
			if (localName.equals("branch")) {
				nearBranchs.add(nearBranch);
				nearBranch = null;
			} else if (localName.equals("name")) {
				nearBranch.setName(text);
			} else if (localName.equals("lat")) {
				nearBranch.setLat(text);
			} else if (localName.equals("lon")) {
				nearBranch.setLon(text);
			} else if (localName.equals("producttype")) {
				nearBranch.setProductType(text);
			}
		} else if (localName.equals("result")) {
			result = text;
		} else if (localName.equals("cuttotal")) {
			try {
				cuttotal = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				cuttotal = 0;
			}
		}
		buffer.setLength(0);
	}
}
