/*
 * SAX handler that turns a sequence of app elements into AppRecommend objects. startDocument
 * creates the buffer and empties the list, startElement opens a new record on app, characters
 * accumulates text, and endElement copies the trimmed text into the open record by tag name and
 * appends the record when app closes. Parsing must begin with startDocument, because the buffer is
 * created there.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.AppRecommend;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XML2AppRecommend extends XML2Obj<AppRecommend> {
	private List<AppRecommend> appRecommends = new ArrayList<AppRecommend>();
	private AppRecommend appRecommend = null;
	private StringBuffer buffer = null;
	
	public List<AppRecommend> getAppRecommends() {
		return appRecommends;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Text tags outside an app element are ignored because no record is open.
		if (appRecommend != null) {
			if (localName.equals("app")) {
				appRecommends.add(appRecommend);
				// Cleared so stray tags between app elements cannot write into a record already
				// stored.
				appRecommend = null;
			} else if (localName.equals("name")) {
				appRecommend.setName(buffer.toString().trim());
			} else if (localName.equals("ver")) {
				appRecommend.setVer(buffer.toString().trim());
			} else if (localName.equals("size")) {
				appRecommend.setSize(buffer.toString().trim());
			} else if (localName.equals("img")) {
				appRecommend.setImg(buffer.toString().trim());
			} else if (localName.equals("durl")) {
				appRecommend.setUrl(buffer.toString().trim());
			} else if (localName.equals("brief")) {
				appRecommend.setBrief(buffer.toString().trim());
			} else if (localName.equals("intro")) {
				appRecommend.setIntro(buffer.toString().trim());
			}
		}

		// Emptied after every end tag so text left between tags does not prefix the next value.
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		appRecommends.clear();
		appRecommend = null;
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

		if (localName.equals("app")) {
			appRecommend = new AppRecommend();
		}
	}

	public int getSize() {
		return appRecommends == null ? 0 : appRecommends.size();
	}

	@Override
	public List<AppRecommend> getList() {
		return getAppRecommends();
	}

}
