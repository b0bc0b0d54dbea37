/*
 * SAX handler that reads one cinema element into a CinemaDesc and skips any promotion subtree;
 * setProductToList then parses a separate XML string with XML2Product and attaches the result.
 * endElement copies trimmed text for cid, name, addr, geo, tel and img while no promotion is open.
 */
package com.ixvilor.group.mine.parser;

import android.util.Xml;

import com.ixvilor.group.mine.domain.CinemaDesc;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XML2CinemaDesc extends XML2Obj<CinemaDesc> {
	private CinemaDesc cinemaDesc = null;
	private boolean isProductInfo = false;
	private StringBuffer buffer = null;

	public CinemaDesc getCinemaDesc() {
		return cinemaDesc;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// While a promotion is open its child tags are skipped, so tags there such as name or img
		// cannot overwrite the cinema's fields.
		if (isProductInfo) {
			if (localName.equals("promotion")) {
				isProductInfo = false;
			}
		} else if (cinemaDesc != null) {
			if (localName.equals("cid")) {
				cinemaDesc.setCid(buffer.toString().trim());
			} else if (localName.equals("name")) {
				cinemaDesc.setName(buffer.toString().trim());
			} else if (localName.equals("addr")) {
				cinemaDesc.setAddress(buffer.toString().trim());
			} else if (localName.equals("geo")) {
				cinemaDesc.setGeo(buffer.toString().trim());
			} else if (localName.equals("tel")) {
				cinemaDesc.setTel(buffer.toString().trim());
			} else if (localName.equals("img")) {
				cinemaDesc.setImg(buffer.toString().trim());
			}
		}
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		cinemaDesc = null;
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
		if (localName.equals("cinema")) {
			cinemaDesc = new CinemaDesc();
		} else if (localName.equals("promotion")) {
			isProductInfo = true;
		}
	}

	public void setProductToList(String xml) {
		XML2Product xml2Product = null;
		// Does nothing before a cinema element has been parsed; any parse error is swallowed and
		// the partly filled XML2Product is still attached.
		if (cinemaDesc != null) {
			xml2Product = new XML2Product();
			try {
				Xml.parse(xml, xml2Product);
			} catch (Exception e) {
			}
			cinemaDesc.setProducts(xml2Product);
		}
	}

	@Override
	public List<CinemaDesc> getList() {
		return null;
	}

}
