/*
 * One download-and-try task, filled entirely in the constructor from a task server JSON object;
 * after that only reported can change. Text fields use optString, so a missing key gives empty
 * text and a non-string value gives its string form. category uses optInt and reads 0 when missing
 * or not numeric. Being Serializable lets it travel in an intent extra.
 */
package com.dalrozo.vj.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A CPA (download and try) task, read from the task server's JSON. Missing keys read as "".
 */
public class CpaTaskData implements Serializable {
	private static final long serialVersionUID = 1L;
	private String taskId;
	private String taskName;
	private String packageName;
	private String iconUrl;
	private String fileSize;
	private String summary;
	private String reward;
	private String imageUrls;
	private String taskType;
	private String taskStatus;
	private String installState;
	private String steps;
	private String rewardSteps;
	private String detail;
	private String taskKey;
	private String requestUrl;
	private String reportUrl;
	private String countDownFlag;
	private String countDownValue;
	private String sourceType;
	private int category;
	/**
	 * Per-step rewards in array order; the list stays empty when stepRewards is absent or not an
	 * array.
	 */
	private ArrayList<String> stepRewards = new ArrayList<String>();
	/**
	 * Not read from JSON, so it is false on every new task until setReported.
	 */
	private boolean reported;

	public CpaTaskData(JSONObject json) {
		taskId = json.optString("taskId");
		taskName = json.optString("taskName");
		packageName = json.optString("packageName");
		iconUrl = json.optString("iconUrl");
		fileSize = json.optString("fileSize");
		summary = json.optString("summary");
		reward = json.optString("reward");
		imageUrls = json.optString("imageUrls");
		taskType = json.optString("taskType");
		taskStatus = json.optString("taskStatus");
		installState = json.optString("installState");
		steps = json.optString("steps");
		rewardSteps = json.optString("rewardSteps");
		detail = json.optString("detail");
		taskKey = json.optString("taskKey");
		requestUrl = json.optString("requestUrl");
		reportUrl = json.optString("reportUrl");
		countDownFlag = json.optString("countDownFlag");
		countDownValue = json.optString("countDownValue");
		sourceType = json.optString("sourceType");
		// optInt also accepts a numeric string, e.g. "3" reads as 3.
		category = json.optInt("category");
		JSONArray rewards = json.optJSONArray("stepRewards");
		// The null check sits in the loop test, so a missing array adds nothing. Example:
		// ["1","2"] gives two entries, and an element that is an object becomes its JSON text.
		for (int i = 0; rewards != null && i < rewards.length(); i++) {
			stepRewards.add(rewards.optString(i));
		}
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getSummary() {
		return summary;
	}

	public String getReward() {
		return reward;
	}

	public String getImageUrls() {
		return imageUrls;
	}

	public String getTaskType() {
		return taskType;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public String getInstallState() {
		return installState;
	}

	public String getSteps() {
		return steps;
	}

	public String getRewardSteps() {
		return rewardSteps;
	}

	public String getDetail() {
		return detail;
	}

	public String getTaskKey() {
		return taskKey;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public String getReportUrl() {
		return reportUrl;
	}

	public String getCountDownFlag() {
		return countDownFlag;
	}

	public String getCountDownValue() {
		return countDownValue;
	}

	public String getSourceType() {
		return sourceType;
	}

	public int getCategory() {
		return category;
	}

	/**
	 * Returns the list itself, so changes made by the caller show on this task.
	 */
	public ArrayList<String> getStepRewards() {
		return stepRewards;
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}
}
