/*
 * Parses a city-list XML feed with SAX into City objects, each with a pinyin code and a name, then
 * answers lookups over that list. startDocument clears the list, each city tag starts a new City,
 * and its closing tag appends it. getCityFromName and fuzzySearch both scan the parsed list in
 * order.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.City;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 城市列表，每个&lt;city&gt;有&lt;code&gt;（拼音）和&lt;name&gt;
 */
public class XML2City extends XML2Obj<City> {
	private List<City> cities = new ArrayList<City>();
	private City city = null;
	private StringBuffer buffer = null;

	public List<City> getCities() {
		return cities;
	}

	public int getSize() {
		return cities == null ? 0 : cities.size();
	}

	/**
	 * 按名字找城市，没有时返回null
	 */
	public City getCityFromName(String name) {
		if (name == null) {
			return null;
		}
		for (City c : cities) {
			// Exact, case-sensitive match; the first city with that name wins.
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * 名字含有输入的字，或拼音以输入开头的城市
	 */
	public List<City> fuzzySearch(String key) {
		List<City> list = new ArrayList<City>();
		if (key == null || key.length() == 0) {
			return list;
		}
		// Only the pinyin side is lowercased; the name check uses contains on the raw key. For the
		// key "Bei", a code "beijing" matches by prefix.
		String pinyin = key.toLowerCase();
		for (City c : cities) {
			if (c.getName().contains(key) || c.getCode().toLowerCase().startsWith(pinyin)) {
				list.add(c);
			}
		}
		return list;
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
		cities.clear();
		city = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("city")) {
			city = new City();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		// code and name tags count only while a City is open; tags outside a city are ignored.
		if (city != null) {
			if (localName.equals("city")) {
				cities.add(city);
				city = null;
			} else if (localName.equals("code")) {
				city.setCode(text);
			} else if (localName.equals("name")) {
				city.setName(text);
			}
		}
		buffer.setLength(0);
	}

	@Override
	public List<City> getList() {
		return getCities();
	}
}
