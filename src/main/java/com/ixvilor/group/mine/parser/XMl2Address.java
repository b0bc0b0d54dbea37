/*
 * SAX handler that builds one Address per address element and keeps the entries in document order.
 * startDocument clears the list and the current entry, and each address start tag opens a fresh
 * Address. The end tag of a known child element copies the trimmed text collected since the last
 * tag into the open entry. The closing address tag appends the entry and closes it, and child tags
 * met outside an address element change nothing.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.Address;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 收货地址列表，每个&lt;address&gt;是一个Address
 */
public class XMl2Address extends XML2Obj<Address> {
	/**
	 * 原始xml，由InfoLoader填写
	 */
	public String xml = "";
	/**
	 * Filled during parsing and returned by getList as the same list, so a later parse with this
	 * instance empties it.
	 */
	private List<Address> addressList = new ArrayList<Address>();
	private Address address = null;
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
		addressList.clear();
		address = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("address")) {
			address = new Address();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		if (address != null) {
			if (localName.equals("address")) {
				addressList.add(address);
				address = null;
			} else if (localName.equals("id")) {
				address.setId(text);
			} else if (localName.equals("name")) {
				address.setName(text);
			} else if (localName.equals("phone")) {
				address.setPhone(text);
			} else if (localName.equals("province")) {
				address.setProvince(text);
			} else if (localName.equals("city")) {
				address.setCity(text);
			} else if (localName.equals("district")) {
				address.setDistrict(text);
			} else if (localName.equals("detail")) {
				address.setDetail(text);
			} else if (localName.equals("postcode")) {
				address.setPostcode(text);
			} else if (localName.equals("default")) {
				// The text of the default element is stored as it is, without conversion to a
				// boolean.
				address.setDefaultAdd(text);
			}
		}
		buffer.setLength(0);
	}

	@Override
	public List<Address> getList() {
		return addressList;
	}
}
