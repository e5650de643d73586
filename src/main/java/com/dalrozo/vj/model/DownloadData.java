/*
 * Mutable record that mirrors one row of DownloadDao. Each field maps to one column, and the
 * package is the row's key.
 */
package com.dalrozo.vj.model;

import java.io.Serializable;

/**
 * A download record. Status: 1 downloading, 3 downloaded, 4 failed, 5 installed with a trial to run.
 */
public class DownloadData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String packageName;
	private String filePath;
	/**
	 * Stored as INTEGER; a new object starts at 0, which is none of the listed statuses.
	 */
	private int downloadStatus;
	/**
	 * Text, written to the TEXT column count_down as it is.
	 */
	private String countDownValue;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public String getCountDownValue() {
		return countDownValue;
	}

	public void setCountDownValue(String countDownValue) {
		this.countDownValue = countDownValue;
	}
}
