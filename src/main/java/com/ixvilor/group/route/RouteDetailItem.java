/*
 * One line of route description text; it is serializable so a list of them can be passed in intent
 * extras.
 */
package com.ixvilor.group.route;

import java.io.Serializable;

/**
 * 线路详情的一步（起点、每一段、终点）
 */
public class RouteDetailItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String routeDetail;
}
