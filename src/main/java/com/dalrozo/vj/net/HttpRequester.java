/*
 * Sends GET requests to the task server. The helper methods build a URL with encoded query values
 * and hand it to request, which appends the user id, runs the call on a new thread and posts the
 * callback to the main thread. A 200 answer must be a JSON object and goes to onSuccess; any other
 * status goes to onError with its code and body, bad JSON goes to onError with the code json, and
 * an I/O failure goes to onFailure. Callbacks can therefore touch views directly.
 */
package com.dalrozo.vj.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrozo.vj.outside.android.xutils.exception.HttpException;
import com.dalrozo.vj.utils.Logger;
import com.dalrozo.vj.utils.PendingTaskStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the task server on a worker thread and answers on the main thread. Every request
 * carries the user id. The server address is the system property vj.server.
 */
public class HttpRequester {

	public interface RequestCallback<T> {
		/**
		 * request always passes false; it never serves a cached answer.
		 */
		void onSuccess(T t, boolean isCache);

		void onFailure(HttpException error, String msg);

		void onError(String code, String msg);
	}

	public static String getServer() {
		// The property is read on every call, so changing it affects later requests; without it
		// the default points at a local port.
		return System.getProperty("vj.server", "http://localhost:8089/");
	}

	public static String encode(String value) {
		try {
			// Null becomes empty text; UTF-8 is always supported, so the catch does not run.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void requestTasks(Context context, String page, String longitude, String latitude, String mode, String keyword,
			String adJson, RequestCallback<JSONObject> cb) {
		// Example: page 2 and keyword a b give tasks?page=2&…&keyword=a+b; the ad JSON is encoded
		// into the query as well.
		request(context, getServer() + "tasks?page=" + encode(page) + "&lng=" + encode(longitude) + "&lat="
				+ encode(latitude) + "&mode=" + encode(mode) + "&keyword=" + encode(keyword) + "&adJson="
				+ encode(adJson), cb);
	}

	public void requestShortUrl(Context context, String taskId, RequestCallback<JSONObject> cb) {
		request(context, getServer() + "shorturl?taskId=" + encode(taskId), cb);
	}

	/**
	 * Uses the URL as given; request only adds the uid.
	 */
	public void report(Context context, String url, RequestCallback<JSONObject> cb) {
		request(context, url, cb);
	}

	public void request(Context context, String url, final RequestCallback<JSONObject> cb) {
		// Joins with & when the URL already has a query: x?a=1 becomes x?a=1&uid=…, and x becomes
		// x?uid=….
		final String address = url + (url.contains("?") ? "&" : "?") + "uid=" + encode(PendingTaskStore.userId);
		// Bound to the main looper, so a post from the worker thread runs on the UI thread.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Runnable answer;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					final int code = conn.getResponseCode();
					// From 400 up the body comes from the error stream, which can be null; the
					// read loop then reads nothing and the body is empty.
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					// read returns -1 at the end of the stream, which the > 0 test stops on.
					for (int n; in != null && (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					conn.disconnect();
					final String body = out.toString("UTF-8");
					// Only 200 counts as success; a 201, for example, goes to onError with the
					// code 201 and the body.
					if (code != HttpURLConnection.HTTP_OK) {
						answer = new Runnable() {
							public void run() {
								cb.onError(String.valueOf(code), body);
							}
						};
					} else {
						// Parsed on the worker thread; a body that is not a JSON object goes to
						// the JSONException branch.
						final JSONObject json = new JSONObject(body);
						answer = new Runnable() {
							public void run() {
								cb.onSuccess(json, false);
							}
						};
					}
				} catch (final JSONException e) {
					answer = new Runnable() {
						public void run() {
							cb.onError("json", e.getMessage());
						}
					};
				} catch (final IOException e) {
					// Only network failures are logged, together with the full address.
					Logger.error("devuser", address + ": " + e);
					answer = new Runnable() {
						public void run() {
							cb.onFailure(new HttpException(e), e.getMessage());
						}
					};
				}
				main.post(answer);
			}
		}.start();
	}
}
