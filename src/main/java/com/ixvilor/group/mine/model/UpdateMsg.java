/*
 * Integer codes for update messages and states, running 0x001 to 0x009 with distinct values.
 */
package com.ixvilor.group.mine.model;

public class UpdateMsg {
   
	/**
	 * Zero lies outside the 1 to 9 range, so it never equals any of the codes below.
	 */
	public static final int UPDATE_NOTIFICATION_ID = 0 ;
	public static final int MSG_UPDATE = 0x001;
	public static final int MSG_INIT = 0x002;
	public static final int UPDATE_START = 0x003;
	public static final int UPDATE_FAILURE = 0x004;
	public static final int UPDATE_CANCEL = 0x005;
	public static final int UPDATE_SUCCESS = 0x006;
	public static final int UPDATE_FAILURE_NOSDCARD = 0x007;
	public static final int MSG_GET_VERSION_FAILED = 0x008;
	public static final int MSG_UPDATE_ALREADY = 0x009;
}
