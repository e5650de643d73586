/*
 * Share task built by ResponseParser with its id, title, icon, report link and three channel
 * flags; only the short link and reported change afterwards. Being Serializable lets screens
 * receive it as an intent extra.
 */
package com.dalrozo.vj.model;

import java.io.Serializable;

/**
 * A share task. The short link is filled in before the Weibo screen opens; reported is local.
 */
public class TaskData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String title;
	private String iconUrl;
	private String reportUrl;
	/**
	 * Null until setShortUrl; WeiBoShareActivity puts it at the end of the share text.
	 */
	private String shortUrl;
	/**
	 * These three flags decide which buttons the wall's bottom share bar shows.
	 */
	private boolean shareFriend;
	private boolean shareWall;
	private boolean shareWeibo;
	/**
	 * Starts false and is never read from the server answer.
	 */
	private boolean reported;

	public TaskData(String taskId, String title, String iconUrl, String reportUrl, boolean shareFriend, boolean shareWall,
			boolean shareWeibo) {
		this.taskId = taskId;
		this.title = title;
		this.iconUrl = iconUrl;
		this.reportUrl = reportUrl;
		this.shareFriend = shareFriend;
		this.shareWall = shareWall;
		this.shareWeibo = shareWeibo;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTitle() {
		return title;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}

	public boolean canShareFriend() {
		return shareFriend;
	}

	public boolean canShareWall() {
		return shareWall;
	}

	public boolean canShareWeibo() {
		return shareWeibo;
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}
}
