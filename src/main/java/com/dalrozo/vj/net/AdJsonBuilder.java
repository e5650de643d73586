/*
 * Turns an AdResponseData into JSON text: its result, plus an items array holding one object per
 * ad with that ad's six fields.
 */
package com.dalrozo.vj.net;

import com.dalrozo.vj.model.AdItem;
import com.dalrozo.vj.model.AdResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the loaded ads as the JSON that the task server reads (adJson).
 */
public class AdJsonBuilder {

	public static String toJson(AdResponseData data) {
		try {
			JSONArray items = new JSONArray();
			for (AdItem item : data.getItems()) {
				// JSONObject.put with a null value removes the key, so a field that was never set
				// is left out of its object.
				items.put(new JSONObject().put("appName", item.getAppName()).put("appPackage", item.getAppPackage())
						.put("desc", item.getDesc()).put("iconUrl", item.getIconUrl())
						.put("appSize", item.getAppSize()).put("appPoint", item.getAppPoint()));
			}
			return new JSONObject().put("result", data.getResult()).put("items", items).toString();
		} catch (JSONException e) {
			// Turns the checked exception into an unchecked one, so callers need no catch.
			throw new IllegalStateException(e);
		}
	}
}
