/*
 * Callback with one no-argument method, onCitySelected, that returns nothing.
 */
package com.ixvilor.group.mine.listener;

public interface SelectCityHandler {
	public void onCitySelected();
}
