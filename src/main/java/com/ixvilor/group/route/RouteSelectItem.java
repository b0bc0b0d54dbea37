/*
 * Serializable so that an ArrayList of these rows can be carried as a single intent extra.
 */
package com.ixvilor.group.route;

import java.io.Serializable;

/**
 * 线路选择列表的一行：线路概要和距离
 */
public class RouteSelectItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String routeBrief;
	public String routeDistanceString;
}
