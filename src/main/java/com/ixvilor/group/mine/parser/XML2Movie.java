/*
 * Parses a movie list, building a MovieInfo for each <movie> and keeping each movie's <mid> in a
 * parallel list rather than on the object. A placeholder entry is added to that list when a movie
 * opens and is overwritten when its <mid> closes. This keeps getMid(i) paired with
 * getList().get(i).
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.MovieInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * 影片列表（城市的全部影片 movie/all_0.xml，某影院的影片 cinema/&lt;cid&gt;/movies_0.xml）：
 * &lt;movie&gt;&lt;mid/&gt;&lt;name/&gt;&lt;img/&gt;&lt;showdate/&gt;&lt;star/&gt;&lt;director/&gt;&lt;type/&gt;&lt;duration/&gt;&lt;/movie&gt;。
 * 影片编号与列表按位置对应
 */
public class XML2Movie extends XML2Obj<MovieInfo> {
	private List<MovieInfo> movies = new ArrayList<MovieInfo>();
	/**
	 * Holds one id per movie in document order, or "" when a movie has no <mid>.
	 */
	private List<String> mids = new ArrayList<String>();
	private MovieInfo movie = null;
	private StringBuffer buffer = null;

	public String getMid(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getSize()-1.
		return mids.get(position);
	}

	public int getSize() {
		return movies.size();
	}

	@Override
	public List<MovieInfo> getList() {
		return movies;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		movies.clear();
		mids.clear();
	}

	@Override
	public void endDocument() throws SAXException {
		buffer = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("movie")) {
			movie = new MovieInfo();
			// Adding the placeholder at the start keeps the indices aligned: if the second of two
			// movies lacks <mid>, getMid(1) returns "" and later ids do not shift.
			mids.add("");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = buffer.toString().trim();
		if (localName.equals("movie")) {
			if (movie != null) {
				movies.add(movie);
			}
			movie = null;
		} else if (movie != null) {
			if (localName.equals("mid")) {
				// Overwrites the last slot, which is the placeholder added for the movie now open.
				mids.set(mids.size() - 1, text);
			} else if (localName.equals("name")) {
				movie.setName(text);
			} else if (localName.equals("img")) {
				movie.setImg(text);
			} else if (localName.equals("showdate")) {
				movie.setShowdate(text);
			} else if (localName.equals("star")) {
				movie.setStar(text);
			} else if (localName.equals("director")) {
				movie.setDirector(text);
			} else if (localName.equals("type")) {
				movie.setType(text);
			} else if (localName.equals("duration")) {
				movie.setDuration(text);
			}
		}
		buffer.setLength(0);
	}
}
