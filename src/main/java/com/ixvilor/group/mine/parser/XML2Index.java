/*
 * Parses a product listing page into SimpleProduct objects and keeps the total page count from
 * <cuttotal>. Each <product> start creates a product, its child elements are routed through
 * setSimpleProductValue, and the product is appended at </product>. copyFromXML2Product merges
 * pages by appending another parsed instance and taking that page's count. setSimpleProductValue
 * is static and package-level, so the search and nearby-branch parsers fill their products the
 * same way.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.SimpleProduct;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 首页商品列表（mps/cate）：每个&lt;product&gt;是一个SimpleProduct，&lt;cuttotal&gt;为总页数
 */
public class XML2Index extends XML2Obj<SimpleProduct> {
	private List<SimpleProduct> products = new ArrayList<SimpleProduct>();
	private SimpleProduct product = null;
	private int cuttotal = 0;
	private StringBuffer buffer = null;

	public List<SimpleProduct> getProducts() {
		return products;
	}

	public int getCuttotal() {
		return cuttotal;
	}

	public void setCuttotal(int cuttotal) {
		this.cuttotal = cuttotal;
	}

	public int getSize() {
		// products is never set to null in this class, so this is always the list size.
		return products == null ? 0 : products.size();
	}

	/**
	 * 把另一页的商品接到后面，总页数取新的
	 */
	public void copyFromXML2Product(XML2Index xml2Index) {
		if (xml2Index == null) {
			return;
		}
		// Appends rather than replaces: a 10-product first page followed by an 8-product page
		// leaves 18 products, and cuttotal becomes whatever the second page reported.
		products.addAll(xml2Index.getProducts());
		cuttotal = xml2Index.getCuttotal();
	}

	@Override
	public List<SimpleProduct> getList() {
		return getProducts();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		// The same list is cleared rather than replaced, so a reference obtained from getProducts
		// before a re-parse then shows the new page.
		products.clear();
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
		// The buffer is cleared on every start and end tag, so this is only the trimmed text since
		// the latest tag.
		String text = buffer.toString().trim();
		if (product != null) {
			if (localName.equals("product")) {
				products.add(product);
				product = null;
			} else {
				setSimpleProductValue(product, localName, text);
			}
		} else if (localName.equals("cuttotal")) {
			try {
				cuttotal = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// Non-numeric or empty page counts fall back to 0.
				cuttotal = 0;
			}
		}
		buffer.setLength(0);
	}

	/**
	 * &lt;product&gt;的子元素，XML2Search和XML2NearBranch也用
	 */
	static void setSimpleProductValue(SimpleProduct p, String localName, String text) {
		// Values are stored as the trimmed strings without numeric conversion, and tag names not
		// matched below are ignored.
		if (localName.equals("pid")) {
			p.setPid(text);
		} else if (localName.equals("name")) {
			p.setName(text);
		} else if (localName.equals("title")) {
			p.setTitle(text);
		} else if (localName.equals("surl")) {
			p.setSurl(text);
		} else if (localName.equals("durl")) {
			p.setDurl(text);
		} else if (localName.equals("wsdimg")) {
			p.setWsdImg(text);
		} else if (localName.equals("price")) {
			p.setPrice(text);
		} else if (localName.equals("priceoff")) {
			p.setPriceOff(text);
		} else if (localName.equals("currentdealcount")) {
			p.setCurrentDealCount(text);
		} else if (localName.equals("flag")) {
			p.setFlag(text);
		} else if (localName.equals("district")) {
			p.setDistrict(text);
		} else if (localName.equals("starttime")) {
			p.setStarttime(text);
		} else if (localName.equals("endtime")) {
			p.setEndTime(text);
		} else if (localName.equals("sevenrefundallowed")) {
			p.setSevenrefundallowed(text);
		} else if (localName.equals("expirerefundallowed")) {
			p.setExpirerefundallowed(text);
		} else if (localName.equals("lat")) {
			p.setLat(text);
		} else if (localName.equals("lon")) {
			p.setLon(text);
		} else if (localName.equals("hassub")) {
			p.setHassub(text);
		}
	}
}
