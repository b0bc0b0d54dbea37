/*
 * Pairs an image url with an int ref, defaulting to empty and 0.
 */
package com.ixvilor.group.mine.model;

public class BuyImageInfo {
	public String url = "";
	public int ref = 0;
}
