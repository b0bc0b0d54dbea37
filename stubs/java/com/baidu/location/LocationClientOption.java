// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location): the options are
// kept and do not change what the LocationClient stand-in reports.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	boolean needAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
