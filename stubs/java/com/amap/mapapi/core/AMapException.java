// Stand-in for AMap's AMapException (com.amap.mapapi.core).
package com.amap.mapapi.core;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMapException(String message) {
		super(message);
	}
}
