/*
 * Turns a coupon-list XML reply into DiscountCodeInfo objects through SAX callbacks. startDocument
 * resets the list and the text buffer, and startElement opens a new coupon at each <couponinfo>.
 * endElement copies the trimmed text of each child into the open coupon and appends the coupon
 * when </couponinfo> closes. A <result> outside any coupon becomes the numeric result code.
 * getList returns the same list instance across parses, which is why it is cleared when a new
 * document starts.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.model.DiscountCodeInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 我的优惠券列表，每个&lt;couponinfo&gt;是一张优惠券
 */
public class XML2DiscountCodeList extends XML2Obj<DiscountCodeInfo> {
	/**
	 * Stays -1 unless a <result> outside any coupon parses as an integer; non-numeric text there
	 * also gives -1.
	 */
	public int result = -1;
	private List<DiscountCodeInfo> discountCodes = new ArrayList<DiscountCodeInfo>();
	private DiscountCodeInfo discountCode = null;
	private StringBuffer buffer = null;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		discountCodes.clear();
		discountCode = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The buffer is cleared here and after each end tag, so the text seen at an end tag is
		// only what arrived since the last tag.
		buffer.setLength(0);
		if (localName.equals("couponinfo")) {
			discountCode = new DiscountCodeInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		// Coupon fields are read only while a coupon is open, so a <note> or <value> outside
		// <couponinfo> is ignored.
		if (discountCode != null) {
			if (localName.equals("couponinfo")) {
				discountCodes.add(discountCode);
				discountCode = null;
			} else if (localName.equals("couponcode")) {
				discountCode.discountCode = text;
			} else if (localName.equals("value")) {
				discountCode.discountValue = parseFloat(text);
			} else if (localName.equals("status")) {
				discountCode.discountStatus = parseInt(text, 0);
			} else if (localName.equals("starttime")) {
				discountCode.startTime = text;
			} else if (localName.equals("endtime")) {
				discountCode.endTime = text;
			} else if (localName.equals("note")) {
				discountCode.discountNote = text;
			} else if (localName.equals("lowerlimit")) {
				discountCode.discountLowLimit = parseFloat(text);
			}
		} else if (localName.equals("result")) {
			result = parseInt(text, -1);
		}
		buffer.setLength(0);
	}

	/**
	 * Returns 0 for text that is not a float, such as "" or "n/a", so an empty <value/> gives 0.0.
	 */
	private static float parseFloat(String text) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int parseInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public List<DiscountCodeInfo> getList() {
		return discountCodes;
	}
}
