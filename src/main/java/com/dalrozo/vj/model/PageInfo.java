/*
 * Immutable page numbers from a list answer; ResponseParser fills each one with optInt, so a
 * missing number reads 0.
 */
package com.dalrozo.vj.model;

/**
 * The page numbers of a task list answer.
 */
public class PageInfo {
	private final int page;
	private final int pageSize;
	private final int total;

	public PageInfo(int page, int pageSize, int total) {
		this.page = page;
		this.pageSize = pageSize;
		this.total = total;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotal() {
		return total;
	}
}
