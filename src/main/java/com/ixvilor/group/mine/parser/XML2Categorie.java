/*
 * SAX handler that builds a two-level category tree: each category1 becomes a Categorie holding
 * its category2 children as SubCategore entries. startElement opens the right level and sets
 * isSubCategore, endElement writes trimmed id, number, name and code to the open node, and the
 * closing tags attach children to parents and parents to the list. getCategorieName then searches
 * the finished tree by numeric id.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.Categorie;
import com.ixvilor.group.mine.domain.Categorie.SubCategore;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XML2Categorie extends XML2Obj<Categorie> {
	public List<Categorie> categories;
	private Categorie categorie;
	private SubCategore subCategore;
	private SubCategore sub;

	private List<SubCategore> subCategores;
	private boolean isSubCategore;
	private boolean hasSubCategore;

	public List<Categorie> getCategories() {
		return categories;
	}

	public void setCategories(List<Categorie> categories) {
		this.categories = categories;
	}

	private StringBuffer buffer = null;
	public String result = "";
	public String resultContent = "";

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else if (localName.equals("id")) {
			// isSubCategore stays true after a category2 closes until the next category1 opens, so
			// a category1's own fields must come before its category2 children.
			if (isSubCategore) {
				subCategore.id = buffer.toString().trim();
			} else {
				categorie.setId(buffer.toString().trim());
			}

		} else if (localName.equals("number")) {
			if (isSubCategore) {
				subCategore.number = buffer.toString().trim();
			} else {
				categorie.setNumber(buffer.toString().trim());
			}
		} else if (localName.equals("name")) {
			if (isSubCategore) {
				subCategore.name = buffer.toString().trim();
			} else {
				categorie.setName(buffer.toString().trim());
			}
		} else if (localName.equals("code")) {
			if (isSubCategore) {
				subCategore.code = buffer.toString().trim();
			} else {
				categorie.setCode(buffer.toString().trim());
			}
		} else if (localName.equals("category1")) {
			// Attaches the list built since this category1 opened; startElement makes a fresh list
			// for the next one.
			categorie.setSubCategores(subCategores);
			categories.add(categorie);
		} else if (localName.equals("category2")) {
			subCategores.add(subCategore);
			// The child records its parent's id in type at the moment it closes, so the parent's
			// id element must come before its children.
			subCategore.type = categorie.getId();
		}

		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		categories = new ArrayList<Categorie>();
		sub = new SubCategore();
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
		if (localName.equals("category2")) {
			isSubCategore = true;
			hasSubCategore = true;
			subCategore = new SubCategore();
		} else if (localName.equals("category1")) {
			isSubCategore = false;
			categorie = new Categorie();
			subCategores = new ArrayList<Categorie.SubCategore>();
		}
	}

	/**
	 * Needs a completed parse, since categories is null until startDocument runs. Maps 0 to "all"
	 * and any other id to its decimal string, checks each top-level id, then, where hasSub is
	 * true, that entry's children, and returns the first matching name or an empty string; for
	 * example, id 12 matches an entry whose id is "12".
	 */
	public String getCategorieName(int id) {
		for (Categorie mCategorie : categories) {
			String ids = String.valueOf(id);
			if (id == 0) {
				ids = "all";
			}
			if (mCategorie.getId().equals(ids)) {
				return mCategorie.getName();
			}else {
				if (mCategorie.hasSub()) {
					for (SubCategore mSubCategore : mCategorie.getSubCategores()) {
						if (mSubCategore.id.equals(ids)) {
							return mSubCategore.name;
						}
					}
				}
			}
			
		}

		return "";
	}
	
	@Override
	public List<Categorie> getList() {
		return getCategories();
	}

}
