/*
 * Parses a single shake reply into one ShakeResuteInfo plus result and message strings. Every end
 * tag is matched by name alone, whatever its nesting, so a tag such as <note> anywhere in the
 * document updates the object. No list is built: the parsed object is read through
 * getShakeResuteInfo, and getList returns null.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.ShakeResuteInfo;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 摇一摇的结果
 */
public class XML2ShakeMobile extends XML2Obj<ShakeResuteInfo> {
	/**
	 * "0" 请求成功
	 */
	public String result = "";
	/**
	 * 失败时给用户看的说明
	 */
	public String resultContent = "";
	private ShakeResuteInfo shakeResuteInfo = null;
	private StringBuffer buffer = null;

	public ShakeResuteInfo getShakeResuteInfo() {
		return shakeResuteInfo;
	}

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
		// A fresh object for each parse, so the one returned earlier keeps its earlier values.
		shakeResuteInfo = new ShakeResuteInfo();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Only the buffer is reset; no element starts a new object, so a repeated tag overwrites
		// the earlier value.
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		if (localName.equals("result")) {
			result = text;
		} else if (localName.equals("resultcontent")) {
			resultContent = text;
		} else if (localName.equals("ssult")) {
			shakeResuteInfo.setSsult(text);
		} else if (localName.equals("img")) {
			shakeResuteInfo.setImg(text);
		} else if (localName.equals("hurl")) {
			shakeResuteInfo.setHurl(text);
		} else if (localName.equals("trickurl")) {
			shakeResuteInfo.setTrickurl(text);
		} else if (localName.equals("couponcode")) {
			shakeResuteInfo.setCouponcode(text);
		} else if (localName.equals("note")) {
			shakeResuteInfo.setNote(text);
		} else if (localName.equals("rdsc")) {
			shakeResuteInfo.setRdsc(text);
		}
		buffer.setLength(0);
	}

	@Override
	public List<ShakeResuteInfo> getList() {
		return null;
	}
}
