/*
 * Serializable result of a shake request. It holds coupon-related strings (image, request path,
 * trickurl, coupon code, note, ssult, rdsc) and a noShakeChace flag. Every string field starts
 * null, and the flag starts false.
 */
package com.ixvilor.group.mine.domain;

import java.io.Serializable;

public class ShakeResuteInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ssult;
	private String img;//优惠券图片
	private String hurl;//调用接口的路径
	private String trickurl;
	private String couponcode;
	private String note;
	private String rdsc;
	
	/**
	 * Stays false unless setNoShakeChace is called; it is separate from the string fields.
	 */
	private boolean noShakeChace = false;
	
	public String getRdsc() {
		return rdsc;
	}
	public void setRdsc(String rdsc) {
		this.rdsc = rdsc;
	}
	public String getSsult() {
		return ssult;
	}
	public void setSsult(String ssult) {
		this.ssult = ssult;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getHurl() {
		return hurl;
	}
	public void setHurl(String hurl) {
		this.hurl = hurl;
	}
	public String getTrickurl() {
		return trickurl;
	}
	public void setTrickurl(String trickurl) {
		this.trickurl = trickurl;
	}
	public String getCouponcode() {
		return couponcode;
	}
	public void setCouponcode(String couponcode) {
		this.couponcode = couponcode;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	
	
	public boolean isNoShakeChace() {
		return noShakeChace;
	}
	public void setNoShakeChace(boolean noShakeChace) {
		this.noShakeChace = noShakeChace;
	}
	
	/**
	 * The text lists ssult, img, hurl, trickurl, couponcode and note, but leaves out rdsc and
	 * noShakeChace.
	 */
	@Override
	public String toString() {
		return "ShakeResuteInfo [ssult=" + ssult + ", img=" + img + ", hurl="
				+ hurl + ", trickurl=" + trickurl + ", couponcode="
				+ couponcode + ", note=" + note + "]";
	}
}
