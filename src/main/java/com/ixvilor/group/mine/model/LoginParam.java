/*
 * Serializable carrier of a TYPE_* code and an untyped payload; type starts at TYPE_NONE (0) and
 * obj at null.
 */
package com.ixvilor.group.mine.model;

import java.io.Serializable;

public class LoginParam  implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final int TYPE_BUY = 1;
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BUY_HASSUB = 2;
	/**
	 * Values are not in declaration order (TYPE_BUY_RECOMMOND is 11, TYPE_SHAKE 12), so compare by
	 * constant.
	 */
	public static final int TYPE_BUY_RECOMMOND = 11;
	public static final int TYPE_BUY_PRODUCT2 = 13;
	public static final int TYPE_TICKET = 3;
	public static final int TYPE_ACCOUNT = 4;
	public static final int TYPE_SYNC = 5;
	public static final int TYPE_PHOTO = 6;
	public static final int TYPE_VIEW_PHOTO = 7;
	public static final int TYPE_SHARE = 8;
	public static final int TYPE_MORE = 9;
	public static final int TYPE_ADDRESS = 10;
	public static final int TYPE_SHAKE = 12;
	
	
	
	
	private int type = 0;
	/**
	 * Held as Object, so readers must cast it, and serializing this instance fails with
	 * NotSerializableException unless the payload is itself serializable.
	 */
	private Object obj = null;
	
	public  int getType() {
		return type;
	}
	public  void setType(int type) {
		this.type = type;
	}
	public Object getObj() {
		return obj;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	
}
