/*
 * SAX handler for a coupon check reply: result holds the integer status and discountCode holds the
 * coupon read from a couponinfo element. startElement creates the DiscountCodeInfo, and endElement
 * parses each child tag's raw text into it, so the field tags must appear inside couponinfo.
 * Results are exposed through the public fields, while getList returns null.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.model.DiscountCodeInfo;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XML2CheckDiscountCodeResult extends XML2Obj<DiscountCodeInfo>{
	/**
	 * Stays -1 until a result element closes; startDocument leaves it unchanged between parses.
	 */
	public int result = -1;
	public DiscountCodeInfo discountCode = null;
	private StringBuffer buffer = null;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		 discountCode = null;
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {		
		if (localName.equals("result")) {
			// Text is not trimmed here, so whitespace around a number makes this parseInt and the
			// parseFloat and parseInt calls below throw NumberFormatException.
			result = Integer.parseInt(buffer.toString());
		}else if (localName.equals("list") ) {
			
		} else if(localName.equals("couponinfo") ){
		}else if(localName.equals("couponcode") ){
			discountCode.discountCode = buffer.toString();
		}else if(localName.equals("value") ){
			discountCode.discountValue = Float.parseFloat(buffer.toString());
		}else if(localName.equals("status") ){
			discountCode.discountStatus= Integer.parseInt(buffer.toString());
		}else if(localName.equals("starttime") ){
			discountCode.startTime = buffer.toString();
		}else if(localName.equals("endtime") ){
			discountCode.endTime = buffer.toString();
		}else if(localName.equals("note") ){
			discountCode.discountNote = buffer.toString();
		}else if(localName.equals("lowerlimit") ){
			discountCode.discountLowLimit = Float.parseFloat(buffer.toString());
		}

		buffer.setLength(0);
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("result")) {
		}else if (localName.equals("list") ) {
		}else if(localName.equals("couponinfo") ){
			// Each couponinfo replaces the object, so when there are several only the last one
			// stays in discountCode.
			discountCode = new DiscountCodeInfo();
		}
	}
	@Override
	public List<DiscountCodeInfo> getList() {
		return null;
	}
}
