/*
 * Carries one sort option: its label text, whether it is shown, a numeric type and a position.
 * These default to empty, hidden, 0 and 0, and each is set independently.
 */
package com.ixvilor.group.mine.domain;

public class SortInfo {

	private String info = "";
	private boolean show = false;
	private int type = 0;
	private int position = 0;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
