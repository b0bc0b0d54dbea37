/*
 * Wraps a film's schedule as a list of MovieScheduleInfo days; the list starts empty, and the
 * setter replaces it with the list given.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieSchedule implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<MovieScheduleInfo> schedules = new ArrayList<MovieScheduleInfo>();

	public List<MovieScheduleInfo> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<MovieScheduleInfo> schedules) {
		this.schedules = schedules;
	}
}
