// Stand-in for the host's native part of android.util.Xml: a Robolectric shadow of its SAX parse
// methods (whose Expat parser is native and missing under Robolectric), handing the parse to the
// JDK's SAX parser, namespace-aware so that localName is set. Registered in robolectric.properties.
package com.ixvilor.group.shadows;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			parseSource(new InputSource(new StringReader(xml)), contentHandler);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
		parseSource(new InputSource(in), contentHandler);
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		InputSource source = new InputSource(in);
		source.setEncoding(encoding.name().replace('_', '-'));
		parseSource(source, contentHandler);
	}

	private static void parseSource(InputSource source, ContentHandler contentHandler) throws IOException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		reader.setContentHandler(contentHandler);
		reader.parse(source);
	}
}
