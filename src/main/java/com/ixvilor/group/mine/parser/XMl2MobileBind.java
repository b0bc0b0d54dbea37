/*
 * SAX handler that keeps the trimmed text of the last result and resultcontent elements it meets,
 * at any depth. The two fields are not reset in startDocument, so if an instance is reused and the
 * new reply lacks one of these tags, the earlier value remains.
 */
package com.ixvilor.group.mine.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 发送验证码、校验验证码、绑定手机的结果
 */
public class XMl2MobileBind extends XML2Obj<String> {
	/**
	 * "0" 成功
	 */
	public String result = "";
	/**
	 * 给用户看的说明
	 */
	public String resultContent = "";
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
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Starting each element with an empty buffer keeps text from earlier tags out of result.
		buffer.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else if (localName.equals("resultcontent")) {
			resultContent = buffer.toString().trim();
		}
		buffer.setLength(0);
	}

	@Override
	public List<String> getList() {
		// Results are read from the public fields; there is no list.
		return null;
	}
}
