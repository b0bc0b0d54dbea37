/*
 * Receives a dialog id and the chosen index from ButtonOnClick.
 */
package com.ixvilor.group.mine.listener;

public interface ButtonOnClickListener {
	public void onClickButton(int id, int index);
}
