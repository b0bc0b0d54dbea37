// Stand-in for AMap's PoiPagedResult (com.amap.mapapi.poisearch): the POIs found, in pages of 10
// numbered from 1.
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {

	private static final int PAGE_SIZE = 10;

	private final List<PoiItem> items;

	PoiPagedResult(List<PoiItem> items) {
		this.items = items;
	}

	/** The POIs of page pageNumber (from 1); empty past the last page. */
	public List<PoiItem> getPage(int pageNumber) throws AMapException {
		if (pageNumber < 1) {
			throw new AMapException("页码从1开始");
		}
		int from = Math.min(items.size(), (pageNumber - 1) * PAGE_SIZE);
		int to = Math.min(items.size(), from + PAGE_SIZE);
		return new ArrayList<PoiItem>(items.subList(from, to));
	}
}
