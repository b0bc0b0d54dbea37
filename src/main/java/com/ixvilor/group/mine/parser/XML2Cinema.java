/*
 * Parses a cinema-list XML feed with SAX into two parallel lists: the cinemas, and for each one
 * the schedule of days and shows found inside it. startElement opens a new cinema, day or show
 * object, and endElement fills fields from the buffered text; the innermost open object decides
 * which tags apply. A cinema and its schedule are appended together when the cinema tag closes, so
 * index i in getList matches getSchedule(i). startDocument clears both lists, so each parse starts
 * from scratch.
 */
package com.ixvilor.group.mine.parser;

import com.ixvilor.group.mine.domain.CinemaDesc;
import com.ixvilor.group.mine.domain.MovieSchedule;
import com.ixvilor.group.mine.domain.MovieScheduleInfo;
import com.ixvilor.group.mine.domain.MovieShowTime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * 影院列表（城市的全部影院 cinema/all_0.xml，放映某影片的影院 movie/&lt;mid&gt;/cinemas_0.xml）：
 * &lt;cinema&gt;&lt;cid/&gt;&lt;name/&gt;&lt;addr/&gt;&lt;geo/&gt;&lt;tel/&gt;&lt;img/&gt;
 * &lt;schedule&gt;&lt;day&gt;&lt;date&gt;yyyyMMdd&lt;/date&gt;&lt;show&gt;&lt;type&gt;2d&lt;/type&gt;&lt;tlist&gt;10:30,13:00&lt;/tlist&gt;&lt;/show&gt;&lt;/day&gt;&lt;/schedule&gt;
 * &lt;/cinema&gt;。排期（该影片在此影院的场次）与列表按位置对应，没有时为空
 */
public class XML2Cinema extends XML2Obj<CinemaDesc> {
	private List<CinemaDesc> cinemas = new ArrayList<CinemaDesc>();
	private List<MovieSchedule> schedules = new ArrayList<MovieSchedule>();
	private CinemaDesc cinema = null;
	private MovieSchedule schedule = null;
	private MovieScheduleInfo day = null;
	private MovieShowTime show = null;
	/**
	 * Collects text between tags; it is created in startDocument and emptied at each tag start and
	 * end, so the parser must be driven through startDocument before any other callback.
	 */
	private StringBuffer buffer = null;

	/**
	 * Throws IndexOutOfBoundsException for a position outside 0 to getSize()-1.
	 */
	public MovieSchedule getSchedule(int position) {
		return schedules.get(position);
	}

	public int getSize() {
		return cinemas.size();
	}

	@Override
	public List<CinemaDesc> getList() {
		return cinemas;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		cinemas.clear();
		schedules.clear();
	}

	@Override
	public void endDocument() throws SAXException {
		buffer = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("cinema")) {
			cinema = new CinemaDesc();
			schedule = new MovieSchedule();
		} else if (localName.equals("day") && schedule != null) {
			day = new MovieScheduleInfo();
		} else if (localName.equals("show") && day != null) {
			show = new MovieShowTime();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String text = buffer.toString().trim();
		if (localName.equals("cinema")) {
			if (cinema != null) {
				cinemas.add(cinema);
				schedules.add(schedule);
			}
			cinema = null;
			schedule = null;
		} else if (show != null) {
			if (localName.equals("type")) {
				show.setType(text);
			} else if (localName.equals("tlist")) {
				show.setTlist(text);
			} else if (localName.equals("show")) {
				// The show is added to the day that was open when the show started.
				day.getShowTimeList().add(show);
				show = null;
			}
		} else if (day != null) {
			if (localName.equals("date")) {
				day.setDate(text);
			} else if (localName.equals("day")) {
				schedule.getSchedules().add(day);
				day = null;
			}
		} else if (cinema != null) {
			if (localName.equals("cid")) {
				cinema.setCid(text);
			} else if (localName.equals("name")) {
				cinema.setName(text);
			} else if (localName.equals("addr")) {
				cinema.setAddress(text);
			} else if (localName.equals("geo")) {
				cinema.setGeo(text);
			} else if (localName.equals("tel")) {
				cinema.setTel(text);
			} else if (localName.equals("img")) {
				cinema.setImg(text);
			}
		}
		// Emptying the buffer again keeps a closed child's text from leaking into its parent's
		// closing text.
		buffer.setLength(0);
	}
}
