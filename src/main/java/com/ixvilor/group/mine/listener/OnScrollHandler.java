/*
 * Callback with one no-argument method, onScrollChanged, that returns nothing.
 */
package com.ixvilor.group.mine.listener;

public interface OnScrollHandler {
	public void onScrollChanged();
}
