/*
 * SAX handler that turns each bind element of a reply into a BindInfo and collects them in
 * document order. startDocument empties the list, so one instance can parse several replies but
 * keeps only the last. Field elements are read only while a bind element is open. The text buffer
 * is cleared at every start tag and after every end tag, so each end tag sees only the text
 * written since the previous tag.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.BindInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 已绑定的微博账号，每个&lt;bind&gt;是一个BindInfo
 */
public class XMLGetbind extends XML2Obj<BindInfo> {
	private List<BindInfo> bindList = new ArrayList<BindInfo>();
	private BindInfo bindInfo = null;
	private StringBuffer buffer = null;

	public List<BindInfo> getData() {
		return bindList;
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
		bindList.clear();
		bindInfo = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing here drops whitespace between tags; for example the text read at a closing
		// usersrc tag is only its own content.
		buffer.setLength(0);
		if (localName.equals("bind")) {
			bindInfo = new BindInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		// Field tags outside a bind element are ignored because bindInfo is null there.
		if (bindInfo != null) {
			if (localName.equals("bind")) {
				bindList.add(bindInfo);
				bindInfo = null;
			} else if (localName.equals("usersrc")) {
				bindInfo.setUsersrc(text);
			} else if (localName.equals("puid")) {
				bindInfo.setPuid(text);
			} else if (localName.equals("displayname")) {
				bindInfo.setDisplayName(text);
			} else if (localName.equals("authtoken")) {
				bindInfo.setAuthToken(text);
			} else if (localName.equals("authtokensecret")) {
				bindInfo.setAuthTokenSecret(text);
			} else if (localName.equals("expires_in")) {
				bindInfo.setExpires_in(text);
			}
		}
		buffer.setLength(0);
	}

	@Override
	public List<BindInfo> getList() {
		return getData();
	}
}
