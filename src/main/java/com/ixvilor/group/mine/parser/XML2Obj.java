/*
 * Base for SAX handlers that collect parsed items into a list.
 */
package com.ixvilor.group.mine.parser;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public abstract class XML2Obj<T> extends DefaultHandler {
	public abstract List<T> getList();
}
