/*
 * Plain holder of one ad's fields as text. AdJsonBuilder writes each field under a key of the same
 * name, and any field never set stays null.
 */
package com.dalrozo.vj.model;

/**
 * One ad of the ad SDK, as the task server reads it.
 */
public class AdItem {
	private String desc;
	private String iconUrl;
	private String appName;
	private String appSize;
	/**
	 * Written out under the key appPackage.
	 */
	private String appPackage;
	/**
	 * Kept as text, like the size, so it goes into the JSON unchanged.
	 */
	private String appPoint;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public String getAppPoint() {
		return appPoint;
	}

	public void setAppPoint(String appPoint) {
		this.appPoint = appPoint;
	}
}
