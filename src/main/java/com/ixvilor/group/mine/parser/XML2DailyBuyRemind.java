/*
 * Parses a reminder XML feed with SAX into DailyBuyRemind objects, filling id, type, val and alert
 * from child tags. Each remind tag starts an object and its closing tag appends it; startDocument
 * clears earlier results.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.DailyBuyRemind;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 每日提醒消息，每个&lt;remind&gt;是一条
 */
public class XML2DailyBuyRemind extends XML2Obj<DailyBuyRemind> {
	private List<DailyBuyRemind> dailyBuyReminds = new ArrayList<DailyBuyRemind>();
	private DailyBuyRemind dailyBuyRemind = null;
	private StringBuffer buffer = null;

	public List<DailyBuyRemind> getDailyBuyReminds() {
		return dailyBuyReminds;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text may arrive in several chunks, so it is appended here and read only when the tag
		// ends.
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
		dailyBuyReminds.clear();
		dailyBuyRemind = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("remind")) {
			dailyBuyRemind = new DailyBuyRemind();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		// Child tags count only inside an open remind; an unknown tag is skipped without error.
		if (dailyBuyRemind != null) {
			if (localName.equals("remind")) {
				dailyBuyReminds.add(dailyBuyRemind);
				dailyBuyRemind = null;
			} else if (localName.equals("id")) {
				dailyBuyRemind.setId(text);
			} else if (localName.equals("type")) {
				dailyBuyRemind.setType(text);
			} else if (localName.equals("val")) {
				dailyBuyRemind.setVal(text);
			} else if (localName.equals("alert")) {
				dailyBuyRemind.setAlert(text);
			}
		}
		// Emptied after each end tag, so a parent's closing text holds no child text.
		buffer.setLength(0);
	}

	@Override
	public List<DailyBuyRemind> getList() {
		return getDailyBuyReminds();
	}
}
