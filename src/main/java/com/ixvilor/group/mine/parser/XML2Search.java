/*
 * Parses search replies. <product> entries become SimpleProduct objects filled by the shared
 * XML2Index helper, while top-level <result>, <total>, <cuttotal>, <hot> and <w> fill the status
 * fields and the two word lists. The product check comes first, so tags inside a product never
 * reach the top-level cases. add appends the products of later pages.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.SimpleProduct;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 搜索结果（&lt;product&gt;列表）、热门搜索词（&lt;hot&gt;）和输入联想词（&lt;w&gt;）
 */
public class XML2Search extends XML2Obj<SimpleProduct> {
	/**
	 * "1" 表示没有找到
	 */
	public String result = "";
	/**
	 * 结果总数
	 */
	public String total = "0";

	private List<SimpleProduct> products = new ArrayList<SimpleProduct>();
	private List<String> hotlist = new ArrayList<String>();
	private List<String> wlist = new ArrayList<String>();
	private SimpleProduct product = null;
	private int cuttotal = 0;
	private StringBuffer buffer = null;

	public List<String> getHotlist() {
		return hotlist;
	}

	public List<String> getWlist() {
		return wlist;
	}

	/**
	 * 总页数
	 */
	public int getCuttotal() {
		return cuttotal;
	}

	/**
	 * 把下一页的结果接到后面
	 */
	public void add(XML2Search xml2Search) {
		// Only the products are appended; hot words, suggestions, total and cuttotal stay as they
		// were.
		if (xml2Search != null) {
			products.addAll(xml2Search.getList());
		}
	}

	@Override
	public List<SimpleProduct> getList() {
		return products;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		products.clear();
		hotlist.clear();
		wlist.clear();
		product = null;
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("product")) {
			product = new SimpleProduct();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		if (product != null) {
			if (localName.equals("product")) {
				products.add(product);
				product = null;
			} else {
				XML2Index.setSimpleProductValue(product, localName, text);
			}
		} else if (localName.equals("result")) {
			result = text;
		} else if (localName.equals("total")) {
			// Kept as the raw trimmed text, not parsed.
			total = text;
		} else if (localName.equals("cuttotal")) {
			try {
				cuttotal = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// Non-numeric or empty text gives 0.
				cuttotal = 0;
			}
		} else if (localName.equals("hot")) {
			// Empty <hot/> or <w/> elements are skipped, so after trimming the word lists hold
			// only non-blank entries.
			if (text.length() > 0) {
				hotlist.add(text);
			}
		} else if (localName.equals("w")) {
			if (text.length() > 0) {
				wlist.add(text);
			}
		}
		buffer.setLength(0);
	}
}
