/*
 * Parses home-page topics into Topics objects while rebuilding the document as text in a
 * StringBuilder. Start and end tags are written bare, without attributes, and character data is
 * re-escaped for &, < and >, so getXml returns XML that can be parsed again. Each startDocument
 * restarts the rebuild with an XML declaration.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.Topics;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 首页专题（home_1.xml）：每个&lt;topic&gt;是一个Topics。解析时同时记下文档，getXml()可存起来再解析。
 */
public class XML2Topics extends XML2Obj<Topics> {
	private List<Topics> topicsList = new ArrayList<Topics>();
	private Topics topics = null;
	private StringBuffer buffer = null;
	private StringBuilder xml = new StringBuilder();

	public List<Topics> getTopicsList() {
		return topicsList;
	}

	public int getSize() {
		return topicsList == null ? 0 : topicsList.size();
	}

	/**
	 * 按id找专题，没有时返回null
	 */
	public Topics getTopicsById(String id) {
		// Returns the first topic whose id equals the argument.
		for (Topics t : topicsList) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	public String getXml() {
		return xml.toString();
	}

	@Override
	public List<Topics> getList() {
		return getTopicsList();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
		// Escaping keeps text like "A&B" valid when getXml is parsed again; quotes need no
		// escaping because no attributes are written.
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			if (c == '&') {
				xml.append("&amp;");
			} else if (c == '<') {
				xml.append("&lt;");
			} else if (c == '>') {
				xml.append("&gt;");
			} else {
				xml.append(c);
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		topicsList.clear();
		topics = null;
		xml.setLength(0);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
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
		// Only the local name is written, so namespace prefixes and attributes are not reproduced.
		xml.append('<').append(localName).append('>');
		if (localName.equals("topic")) {
			topics = new Topics();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		xml.append("</").append(localName).append('>');
		String text = buffer.toString().trim();
		// Fields are set only inside an open <topic>; other elements are kept in the rebuilt XML
		// but not turned into objects.
		if (topics != null) {
			if (localName.equals("topic")) {
				topicsList.add(topics);
				topics = null;
			} else if (localName.equals("id")) {
				topics.setId(text);
			} else if (localName.equals("name")) {
				topics.setName(text);
			} else if (localName.equals("img")) {
				topics.setImg(text);
			} else if (localName.equals("surl")) {
				topics.setSurl(text);
			} else if (localName.equals("url")) {
				topics.setUrl(text);
			} else if (localName.equals("type")) {
				topics.setType(text);
			} else if (localName.equals("target")) {
				topics.setTarget(text);
			}
		}
		buffer.setLength(0);
	}
}
