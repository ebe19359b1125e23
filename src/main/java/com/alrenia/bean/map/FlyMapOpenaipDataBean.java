/*
 * Holds one page of results: a bounding box, an item list and paging counters.
 */
package com.alrenia.bean.map;

import java.util.List;

public class FlyMapOpenaipDataBean {

	private List<Double> bbox;
	/**
	 * The four paging counters have getters but no setters here, so nothing in this class moves
	 * them from 0.
	 */
	private int limit;
	private int totalCount;
	private int totalPages;
	private int page;
	private List<FlyMapOpenaipItemBean> items;

	public List<Double> getBbox() {
		return bbox;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getPage() {
		return page;
	}

	public List<FlyMapOpenaipItemBean> getItems() {
		return items;
	}

	public void setItems(List<FlyMapOpenaipItemBean> items) {
		this.items = items;
	}

	public void setBbox(List<Double> bbox) {
		this.bbox = bbox;
	}
}
