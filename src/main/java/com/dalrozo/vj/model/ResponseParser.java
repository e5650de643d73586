/*
 * Reads one task list answer into page info, share tasks and CPA tasks. Each part is set only when
 * its key is present, so parsing again on the same instance keeps earlier values for any key that
 * is absent.
 */
package com.dalrozo.vj.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads a task list answer. A list the answer does not carry stays null, which the wall treats
 * apart from an empty one.
 */
public class ResponseParser {
	private PageInfo pageInfo;
	private ArrayList<TaskData> tasks;
	private ArrayList<CpaTaskData> cpaTasks;

	public void parse(JSONObject json) {
		JSONObject page = json.optJSONObject("page");
		if (page != null) {
			// Missing page numbers read 0.
			pageInfo = new PageInfo(page.optInt("page"), page.optInt("pageSize"), page.optInt("total"));
		}
		JSONArray array = json.optJSONArray("tasks");
		if (array != null) {
			tasks = new ArrayList<TaskData>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				// Each share flag is true only for the text 1; a missing or different value means
				// false.
				tasks.add(new TaskData(o.optString("taskId"), o.optString("title"), o.optString("iconUrl"),
						o.optString("reportUrl"), "1".equals(o.optString("shareFriend")),
						"1".equals(o.optString("shareWall")), "1".equals(o.optString("shareWeibo"))));
			}
		}
		array = json.optJSONArray("cpaTasks");
		if (array != null) {
			cpaTasks = new ArrayList<CpaTaskData>();
			for (int i = 0; i < array.length(); i++) {
				// Each entry becomes a CpaTaskData, which reads its own fields.
				cpaTasks.add(new CpaTaskData(array.optJSONObject(i)));
			}
		}
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	public ArrayList<TaskData> getTasks() {
		return tasks;
	}

	public ArrayList<CpaTaskData> getCpaTasks() {
		return cpaTasks;
	}
}
