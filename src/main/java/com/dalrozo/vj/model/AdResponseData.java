/*
 * Wraps the ad list and its result text; AdJsonBuilder writes them as result and items.
 */
package com.dalrozo.vj.model;

import java.util.ArrayList;

/**
 * The ad items sent with a task request, so the server can make tasks of them.
 */
public class AdResponseData {
	private String result;
	/**
	 * Starts empty, so a request without ads writes an empty items array.
	 */
	private ArrayList<AdItem> items = new ArrayList<AdItem>();

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public ArrayList<AdItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<AdItem> items) {
		this.items = items;
	}
}
