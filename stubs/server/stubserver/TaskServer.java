package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the offer wall's task server, used by the tests and the start run. It serves the
 * protocol of the app's HttpRequester (all GET, each request carries uid) from a JSON data file;
 * every address it hands out is built from its own url().
 */
public class TaskServer {

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONObject data;
	private final byte[] png;
	private final List<String> calls = new ArrayList<String>();
	private final List<JSONObject> cpaTasks = new ArrayList<JSONObject>();
	private final List<JSONObject> shareTasks = new ArrayList<JSONObject>();
	// every task handed out, by id: data tasks and the ones made from ads
	private final Map<String, JSONObject> known = Collections.synchronizedMap(new HashMap<String, JSONObject>());

	private TaskServer(int port, String dataFile) throws IOException, JSONException {
		File file = new File(dataFile);
		data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// the placeholder picture beside the data file, else the one stubs/ ships
		File icon = new File(file.getAbsoluteFile().getParentFile(), "icon.png");
		png = Files.readAllBytes((icon.exists() ? icon : new File("stubs/data/icon.png")).toPath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		JSONArray list = data.getJSONArray("cpaTasks");
		for (int i = 0; i < list.length(); i++) {
			cpaTasks.add(build(list.getJSONObject(i), true));
		}
		list = data.getJSONArray("shareTasks");
		for (int i = 0; i < list.length(); i++) {
			shareTasks.add(build(list.getJSONObject(i), false));
		}
	}

	public static TaskServer start(int port, String dataFile) {
		try {
			TaskServer s = new TaskServer(port, dataFile);
			s.server.start();
			return s;
		} catch (Exception e) {
			throw new IllegalStateException("task server: " + e, e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	private synchronized void record(String call) {
		calls.add(call);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String uid = q.containsKey("uid") ? q.get("uid") : "-";
			String id = q.get("taskId");
			if (path.equals("mid")) {
				JSONArray ids = data.getJSONArray("mediaIds");
				boolean ok = false;
				for (int i = 0; i < ids.length(); i++) {
					ok |= ids.getString(i).equals(q.get("appId"));
				}
				json(ex, result(ok));
			} else if (path.equals("tasks")) {
				json(ex, tasks(q));
			} else if (path.equals("shorturl") && known.containsKey(id)) {
				json(ex, result(true).put("data", new JSONObject().put("shortUrl", url() + "s/" + id)));
			} else if (path.startsWith("s/") && known.containsKey(path.substring(2))) {
				ex.getResponseHeaders().set("Location", url() + "task?taskId=" + URLEncoder.encode(path.substring(2), "UTF-8"));
				ex.sendResponseHeaders(302, -1);
			} else if (path.equals("task") && known.containsKey(id)) {
				json(ex, known.get(id));
			} else if (path.equals("report") || path.equals("request")) {
				record(path + " " + id + " " + uid);
				json(ex, result(known.containsKey(id) && known.get(id).optBoolean("open", true)));
			} else if (path.startsWith("apk/") && path.endsWith(".apk")) {
				// Every apk path gets 32 KiB of filler, made by repeating a fixed header and the
				// file name, and not an installable package as a real task download would be.
				byte[] apk = new byte[32 * 1024], name = ("PK\3\4" + path.substring(4)).getBytes("UTF-8");
				for (int i = 0; i < apk.length; i++) {
					apk[i] = name[i % name.length];
				}
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else if (path.startsWith("img/") && path.endsWith(".png")) {
				// Every img path gets the same placeholder picture, whatever task id or gallery
				// index it names.
				send(ex, 200, "image/png", png);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (JSONException | NumberFormatException e) {
			send(ex, 400, "text/plain", e.toString().getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	// modes: 3 init (CPA page 1, ad tasks, share tasks), 2 load more (CPA page P), 1 ad tasks only
	private JSONObject tasks(Map<String, String> q) throws JSONException {
		int mode = q.containsKey("mode") ? Integer.parseInt(q.get("mode")) : 2;
		int page = mode == 3 || !q.containsKey("page") ? 1 : Math.max(1, Integer.parseInt(q.get("page")));
		int size = data.getInt("pageSize");
		String adJson = q.get("adJson");
		JSONArray items = adJson == null || adJson.trim().isEmpty() ? null : new JSONObject(adJson).optJSONArray("items");
		JSONArray cpa = new JSONArray();
		boolean more = false;
		if (mode != 1) {
			for (int i = (page - 1) * size; i < Math.min(page * size, cpaTasks.size()); i++) {
				cpa.put(cpaTasks.get(i));
			}
			more = page * size < cpaTasks.size();
		}
		int ads = items == null ? 0 : items.length();
		for (int i = 0; i < ads; i++) {
			cpa.put(adTask(items.getJSONObject(i)));
		}
		// Each answer gets a fresh random rid, so consecutive task lists never share one.
		JSONObject out = result(true).put("unit", data.getString("unit")).put("rid", UUID.randomUUID().toString());
		out.put("optional_resp", new JSONObject().put("isNextPage", more ? "1" : "0"));
		out.put("option", new JSONObject().put("isdownloadadnextpage", ads > 0 ? 1 : 0));
		out.put("page", new JSONObject().put("page", page).put("pageSize", size).put("total", cpaTasks.size()));
		if (mode == 3) {
			out.put("tasks", new JSONArray(shareTasks));
		}
		return out.put("cpaTasks", cpa);
	}

	// a data task (CPA or share) with the fields built from this server's address
	private JSONObject build(JSONObject src, boolean cpa) throws JSONException {
		JSONObject t = new JSONObject(src.toString());
		String id = t.getString("taskId");
		t.put("iconUrl", url() + "img/" + id + ".png");
		if (!cpa) {
			known.put(id, t);
			return t.put("reportUrl", url() + "report?taskId=" + id);
		}
		StringBuilder imgs = new StringBuilder();
		for (int i = 1; i <= t.optInt("gallery"); i++) {
			imgs.append(i > 1 ? "|" : "").append(url()).append("img/").append(id).append('-').append(i).append(".png");
		}
		t.remove("gallery");
		return links(t.put("imageUrls", imgs.toString()).put("sourceType", "0"), id);
	}

	// a CPA task's download, request and report addresses; the task becomes known
	private JSONObject links(JSONObject t, String id) throws JSONException {
		t.put("taskKey", url() + "apk/" + t.getString("packageName") + ".apk");
		t.put("requestUrl", url() + "request?taskId=" + id).put("reportUrl", url() + "report?taskId=" + id);
		known.put(id, t);
		return t;
	}

	private JSONObject adTask(JSONObject ad) throws JSONException {
		String pkg = ad.getString("appPackage"), id = "ad-" + pkg;
		String desc = ad.optString("desc"), point = ad.optString("appPoint"), icon = ad.optString("iconUrl");
		JSONObject t = new JSONObject().put("taskId", id).put("taskName", ad.optString("appName")).put("packageName", pkg);
		t.put("iconUrl", icon.length() > 0 ? icon : url() + "img/ad.png").put("fileSize", ad.optString("appSize"));
		t.put("summary", desc).put("reward", point).put("imageUrls", "").put("taskType", "2").put("taskStatus", "0");
		t.put("installState", "0").put("steps", "下载安装|打开体验").put("rewardSteps", "下载安装");
		t.put("stepRewards", new JSONArray().put(point)).put("detail", desc);
		t.put("countDownFlag", "0").put("countDownValue", "0").put("sourceType", "1").put("category", 1);
		return links(t, id);
	}

	private static JSONObject result(boolean ok) throws JSONException {
		return new JSONObject().put("result", ok ? "1" : "0");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static void json(HttpExchange ex, JSONObject body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) {
		TaskServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				args.length > 1 ? args[1] : "stubs/data/tasks.json");
		System.out.println(s.url());
	}
}
