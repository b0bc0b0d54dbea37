/*
 * Parses an order list, turning each <deal> into a Ticket with its codes while skipping everything
 * inside the embedded <promotion> elements. setProductToList parses those promotions in a second
 * pass: it feeds the same XML to XML2Product and gives the i-th product to the i-th ticket.
 * setXMLToList keeps the raw document, and removeTicket deletes a deal both from the list and from
 * that stored text.
 */
package com.ixvilor.group.mine.parser;

import android.util.Xml;

import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.domain.Ticket;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 团购券/订单列表（getdeallist）：每个&lt;deal&gt;是一张券，其中的&lt;promotion&gt;由setProductToList用XML2Product解析
 */
public class XML2Ticket extends XML2Obj<Ticket> {
	public String result = "";
	private List<Ticket> tickets = new ArrayList<Ticket>();
	/**
	 * Collects the <code> values of the open deal; it is replaced at each <deal> and copied into
	 * an array at </deal>.
	 */
	private List<String> codes = null;
	private Ticket ticket = null;
	/**
	 * True between <promotion> and </promotion>; deal fields are ignored in that span, so tags
	 * shared with products cannot overwrite ticket fields.
	 */
	private boolean isProductInfo = false;
	private StringBuffer buffer = null;
	private String xml = "";

	public List<Ticket> getTickets() {
		return tickets;
	}

	public int getSize() {
		return tickets == null ? 0 : tickets.size();
	}

	public String getXml() {
		return xml;
	}

	/**
	 * 记下原始xml，供保存
	 */
	public void setXMLToList(String xml) {
		this.xml = xml;
	}

	/**
	 * 解析每张券的商品，按顺序给各张券
	 */
	public void setProductToList(String xml) {
		XML2Product xml2Product = new XML2Product();
		try {
			// Any parse failure is swallowed; products read before the failure are still assigned.
			Xml.parse(xml, xml2Product);
		} catch (Exception e) {
		}
		List<Product> products = xml2Product.getProducts();
		// Pairs by position and stops at the shorter list, so with 3 tickets and 2 products the
		// third ticket gets none.
		for (int i = 0; i < tickets.size() && i < products.size(); i++) {
			tickets.get(i).setProduct(products.get(i));
		}
	}

	/**
	 * 去掉一张券，保存的xml中也去掉它
	 */
	public void removeTicket(String id) {
		// Removes only the first ticket with that id.
		for (int i = 0; i < tickets.size(); i++) {
			if (tickets.get(i).getId().equals(id)) {
				tickets.remove(i);
				break;
			}
		}
		if (xml == null) {
			return;
		}
		// The stored text is searched for a <deal>...</deal> block that contains this exact dealid
		// tag, and only the first such block is cut out.
		String idText = "<dealid>" + id + "</dealid>";
		int start = xml.indexOf("<deal>");
		while (start >= 0) {
			int end = xml.indexOf("</deal>", start);
			if (end < 0) {
				break;
			}
			// end now points just past </deal>, so the substring covers the whole block.
			end += "</deal>".length();
			if (xml.substring(start, end).contains(idText)) {
				xml = xml.substring(0, start) + xml.substring(end);
				break;
			}
			// Example: for "<deal><dealid>7</dealid></deal><deal><dealid>8</dealid></deal>" and id
			// "8", the first block spans 0 to 31 without a match, the search resumes at 31, and
			// the second block is removed.
			start = xml.indexOf("<deal>", end);
		}
	}

	@Override
	public List<Ticket> getList() {
		return getTickets();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		tickets.clear();
		ticket = null;
		isProductInfo = false;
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
		if (localName.equals("promotion")) {
			// Promotion contents are left to setProductToList.
			isProductInfo = true;
		} else if (isProductInfo) {
		} else if (localName.equals("deal")) {
			ticket = new Ticket();
			codes = new ArrayList<String>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String text = buffer.toString().trim();
		if (isProductInfo) {
			if (localName.equals("promotion")) {
				isProductInfo = false;
			}
		} else if (ticket != null) {
			if (localName.equals("deal")) {
				// Codes become an array in document order; a deal with no non-empty <code> gets an
				// empty array.
				ticket.setCodes(codes.toArray(new String[codes.size()]));
				tickets.add(ticket);
				ticket = null;
			} else if (localName.equals("dealid")) {
				ticket.setId(text);
			} else if (localName.equals("ordertime")) {
				ticket.setOrderTime(text);
			} else if (localName.equals("paytime")) {
				ticket.setPayTime(text);
			} else if (localName.equals("dealnum")) {
				ticket.setDealNum(text);
			} else if (localName.equals("totalprice")) {
				// If the total price cannot be parsed, the ticket's price is left unset.
				try {
					ticket.setTotalPrice(Float.parseFloat(text));
				} catch (NumberFormatException e) {
				}
			} else if (localName.equals("expname")) {
				ticket.setExpName(text);
			} else if (localName.equals("expid")) {
				ticket.setExpId(text);
			} else if (localName.equals("trace")) {
				ticket.setTrace(text);
			} else if (localName.equals("deliveraddress")) {
				ticket.setDeliverAddress(text);
			} else if (localName.equals("delivertime")) {
				ticket.setDeliverTime(text);
			} else if (localName.equals("username")) {
				ticket.setUserName(text);
			} else if (localName.equals("userphone")) {
				ticket.setUserPhone(text);
			} else if (localName.equals("isfreeze")) {
				ticket.setIsFreeze(text);
			} else if (localName.equals("code")) {
				if (text.length() > 0) {
					codes.add(text);
				}
			}
		} else if (localName.equals("result")) {
			result = text;
		}
		buffer.setLength(0);
	}
}
