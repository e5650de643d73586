/*
 * Starts the wall: init stores the listener and media id, prepares PendingTaskStore, then asks the
 * server's mid endpoint whether the id is accepted. Every outcome of that request, whether a
 * success, an HTTP error or a network failure, ends in answer, which records the verdict in
 * midStute and tells the listener 1 or 0. Any failure counts as a refusal.
 */
package com.dalrozo.vj.listener;

import android.content.Context;

import com.dalrozo.vj.config.AdConfig;
import com.dalrozo.vj.net.HttpRequester;
import com.dalrozo.vj.net.HttpRequester.RequestCallback;
import com.dalrozo.vj.outside.android.xutils.exception.HttpException;
import com.dalrozo.vj.utils.PendingTaskStore;

import org.json.JSONObject;

/**
 * Entry of the offer wall: checks the media id with the task server. The listener hears 1 or 0
 * for the check, then 3 when the wall opens and 2 when it is closed.
 */
public class IVJAPI {

	public interface StateListener {
		void appidStatus(int status);
	}

	/**
	 * False until the mid answer arrives, and it stays false when the answer is a refusal or a
	 * failure.
	 */
	public static boolean midStute = false;
	/**
	 * Stored before the request starts, because answer reads it later on the main thread.
	 */
	public static StateListener state;

	public static void init(Context context, String appId, StateListener listener) {
		state = listener;
		AdConfig.appId = appId;
		PendingTaskStore.init(context);
		new HttpRequester().request(context, HttpRequester.getServer() + "mid?appId=" + HttpRequester.encode(appId),
				new RequestCallback<JSONObject>() {

					@Override
					public void onSuccess(JSONObject t, boolean isCache) {
						// Only a result equal to the text 1 accepts; a missing field reads as
						// empty and refuses.
						answer("1".equals(t.optString("result")));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						answer(false);
					}

					@Override
					public void onError(String code, String msg) {
						answer(false);
					}
				});
	}

	static void answer(boolean accepted) {
		midStute = accepted;
		if (state != null) {
			state.appidStatus(accepted ? 1 : 0);
		}
	}
}
