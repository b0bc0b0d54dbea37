/*
 * Dialog click adapter that remembers the last list item tapped. When the positive button is
 * pressed, it passes the dialog id and that index to ButtonOnClickListener.
 */
package com.ixvilor.group.mine.listener;

import android.content.DialogInterface;

public class ButtonOnClick implements DialogInterface.OnClickListener {
	private ButtonOnClickListener onClickListener = null;
	private int id = 0;
	private int index = 0; 

	public ButtonOnClick(int id, int index, ButtonOnClickListener onClickListener) {
		this.id = id;
		this.index = index;
		this.onClickListener = onClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Item taps have indexes of 0 or more and only update the index. For example, tapping item
		// 2 and then the positive button calls onClickButton(id, 2). Other buttons do nothing.
		if (whichButton >= 0)
			index = whichButton;
		else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			if (onClickListener != null)
				onClickListener.onClickButton(id, index);
		}
	}

}
