/*
 * A CheckBox that will not enter the pressed state while its parent view is pressed, so pressing a
 * list row does not also highlight the box. A request to press is ignored only while the parent
 * reports isPressed(); releasing the press always goes through.
 */
package com.ixvilor.group.mine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/**
 * 父视图（如列表行）被按下时自身不跟着显示按下状态的 CheckBox
 */
public class DontPressWithParentCheckBox extends CheckBox {

	public DontPressWithParentCheckBox(Context context) {
		super(context);
	}

	public DontPressWithParentCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		// Only a request to press is blocked. setPressed(false) always reaches super, so the box
		// cannot be left looking pressed.
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
