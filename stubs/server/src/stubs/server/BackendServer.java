/*
 * Stand-in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
 * answers the requests the app sends, from the data files in stubs/server/data (accounts, DB lists
 * with their entries, conf, modules, news, update). Accounts, sessions and synced clients live in
 * memory, seeded from the files. Answers use the envelope {error_no, error_msg, data}.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

	private static final File DATA = new File("stubs/server/data");
	private static final String APK = "/files/BioRes.apk";

	private final HttpServer server;
	private final JSONArray dbs, mods, news;
	private final JSONObject conf, update;
	private final List<JSONObject> accounts = new ArrayList<>();
	private final Map<String, JSONObject> sessions = new HashMap<>();
	private long lastTestID = 1000;
	/** Mails the server sent, as {to, text}. */
	public final List<String[]> mails = new ArrayList<>();
	/** What /sync/ stored: per account e-mail or hash, the clients by ID with their data and files. */
	public final Map<String, JSONObject> synced = new HashMap<>();

	private BackendServer(HttpServer server) throws IOException, JSONException {
		this.server = server;
		dbs = new JSONArray(read("dbs.json"));
		mods = new JSONArray(read("mods.json"));
		news = new JSONArray(read("news.json"));
		conf = new JSONObject(read("conf.json"));
		update = new JSONObject(read("update.json"));
		JSONArray seed = new JSONArray(read("accounts.json"));
		for (int i = 0; i < seed.length(); i++)
			accounts.add(seed.getJSONObject(i));
		server.createContext("/app", this::handle);
	}

	/** Starts the server on a free port of 127.0.0.1. */
	public static BackendServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			BackendServer backend = new BackendServer(server);
			server.start();
			return backend;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The base URL the app's Const.getServiceURL() is pointed at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
	}

	public void stop() {
		server.stop(0);
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	/** An answer with error_no > 0; data may carry more. */
	private static class Err extends Exception {
		final int no;
		final Object data;

		Err(int no, String msg, Object data) {
			super(msg);
			this.no = no;
			this.data = data;
		}

		Err(int no, String msg) {
			this(no, msg, JSONObject.NULL);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		List<byte[]> files = new ArrayList<>();
		List<String> names = new ArrayList<>();
		String path = ex.getRequestURI().getPath().substring(4), mode = "";
		Object answer;
		int status = 200;
		try {
			parseQuery(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equals(ex.getRequestMethod()))
				parseMultipart(ex, p, files, names);
			mode = p.getOrDefault("mode", "");
			synchronized (this) {
				if (path.equals(APK))
					answer = apk();
				else if (path.startsWith("/details"))
					answer = details(p);
				else if (path.startsWith("/sync"))
					answer = envelope(sync(mode, p, files, names));
				else
					answer = api(mode, p, files);
			}
		} catch (Err e) {
			// the binary answers fail with an HTTP error, so a download stores no error text
			status = mode.matches("wave|music|musicTest") ? 400 : 200;
			answer = envelope(e.no, e.getMessage(), e.data);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = String.valueOf(e);
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		String type = answer instanceof JSONObject ? "application/json" : answer instanceof String ? "text/html; charset=utf-8"
				: mode.equals("pdf") ? "application/pdf" : path.equals(APK) ? "application/vnd.android.package-archive" : "audio/wav";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static JSONObject envelope(Object data) {
		return envelope(0, "", data);
	}

	private static JSONObject envelope(int no, String msg, Object data) {
		try {
			return new JSONObject().put("error_no", no).put("error_msg", msg).put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object api(String mode, Map<String, String> p, List<byte[]> files) throws Exception {
		switch (mode) {
			case "login":
				return envelope(login(p));
			case "logout":
				sessions.remove(p.get("sid"));
				return envelope(JSONObject.NULL);
			case "register":
			case "changeLogin":
				return envelope(changeLogin(mode, account(p), p));
			case "resetPwd":
				return envelope(resetPwd(p.getOrDefault("email", "")));
			case "dblist":
				return envelope(new JSONObject().put("dblist", dbList()).put("avail_credits", account(p).optInt("credits")));
			case "entries": {
				account(p);
				JSONArray out = new JSONArray();
				for (String id : p.getOrDefault("db_ids", "").split(","))
					for (JSONObject e : entries(db(id)))
						out.put(e);
				return envelope(new JSONObject().put("entries", out));
			}
			case "details":
				account(p);
				return envelope(new JSONObject().put("entry", item(Integer.parseInt(p.get("item_id")))));
			case "news":
				return envelope(news(account(p)));
			case "search":
				return envelope(search(account(p), p.getOrDefault("q", "").toLowerCase()));
			case "send":
				return envelope(send(account(p), p));
			case "wave":
				account(p);
				return wave(p);
			case "music":
				account(p);
				return wav(new double[][]{{freq(item(Integer.parseInt(p.get("item_id"))))}}, 10);
			case "musicTest":
				return musicTest(account(p), p);
			case "pdf":
				account(p);
				return envelope(new JSONObject().put("pdf", Base64.getEncoder().encodeToString(pdf(visit(p.get("visit"))))));
			case "cache": {
				account(p);
				JSONObject out = new JSONObject();
				for (int i = 0; i < dbs.length(); i++)
					out.put(dbs.getJSONObject(i).getInt("id") + "", new JSONArray(entries(dbs.getJSONObject(i))));
				return envelope(new JSONObject().put("dbs", out));
			}
			case "test":
				return evaluate(account(p), p, files);
			case "page":
				return page(p);
			case "ackNotice":
				account(p).remove("notice");
				return html("Thank you", "<p>You have accepted the new terms. <a href=\"biores://done\">Continue</a></p>");
			case "grant":
				for (String id : p.getOrDefault("items", "").split(","))
					granted(account(p)).put(id.trim(), true);
				return html("Sending allowed", "<p>You may now send these entries. <a href=\"biores://done\">Continue</a></p>");
			default:
				throw new Err(99, "Unknown mode " + mode);
		}
	}

	// ---- accounts

	private JSONObject account(Map<String, String> p) throws Err {
		JSONObject acc = sessions.get(p.get("sid"));
		if (acc == null)
			throw new Err(100, "Your session has expired. Please log in again.");
		return acc;
	}

	private JSONObject accountBy(String key, String value) {
		for (JSONObject acc : accounts)
			if (value != null && value.equalsIgnoreCase(acc.optString(key)))
				return acc;
		return null;
	}

	/** Device-hash login (creating the account of a new device) or e-mail + MD5 password. */
	private JSONObject login(Map<String, String> p) throws Exception {
		JSONObject acc;
		if (p.containsKey("email")) {
			acc = accountBy("email", p.get("email"));
			if (acc == null || !acc.getString("pwd").equals(p.get("pwd")))
				throw new Err(102, "The e-mail address or the password is wrong.");
		} else {
			acc = accountBy("hash", p.get("hash"));
			if (acc == null) {
				acc = new JSONObject().put("hash", md5(p.getOrDefault("device", "") + UUID.randomUUID()));
				accounts.add(acc);
			}
		}
		String sid = md5(UUID.randomUUID().toString());
		sessions.put(sid, acc);
		JSONArray expires = new JSONArray();
		for (int i = 0; i < mods.length(); i++)
			expires.put(mods.getJSONObject(i).getLong("expires"));
		JSONObject data = new JSONObject().put("sid", sid).put("hash", acc.getString("hash")).put("mods", expires).put("conf", conf);
		JSONObject notice = acc.optJSONObject("notice");
		if (notice != null) {
			data.put("webview", new JSONObject().put("url", url() + "?api=3&mode=page&topic=" + notice.getString("topic") + "&sid=" + sid)
					.put("blocking", notice.optInt("blocking")));
			if (notice.optInt("blocking") != 1)
				acc.remove("notice");
		}
		if (compare(update.getString("version"), p.getOrDefault("version", "0")) > 0)
			data.put("update", new JSONObject().put("version", update.getString("version")).put("url", url() + APK)
					.put("limit", System.currentTimeMillis() / 1000 + update.getInt("days") * 86400L));
		return data;
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
			if (d != 0)
				return d;
		}
		return 0;
	}

	/** register: gives the device's account an e-mail and password; changeLogin: changes them. */
	private Object changeLogin(String mode, JSONObject acc, Map<String, String> p) throws Exception {
		String email = p.get("email");
		if (mode.equals("register") && acc.has("email"))
			throw new Err(103, "This device is already registered as " + acc.getString("email") + ".");
		if (email != null) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}"))
				throw new Err(104, "Please enter a valid e-mail address.");
			JSONObject other = accountBy("email", email);
			if (other != null && other != acc)
				throw new Err(103, "The e-mail address " + email + " is already in use.");
		}
		if (mode.equals("register") && (email == null || p.get("pwd") == null))
			throw new Err(104, "Please enter an e-mail address and a password.");
		if (email != null)
			acc.put("email", email);
		if (p.get("pwd") != null)
			acc.put("pwd", p.get("pwd"));
		return JSONObject.NULL;
	}

	/** Sets a new random password and mails it. */
	private Object resetPwd(String email) throws Exception {
		JSONObject acc = accountBy("email", email);
		if (acc == null)
			throw new Err(101, "There is no account with the e-mail address " + email + ".");
		String pwd = md5(UUID.randomUUID().toString()).substring(0, 8);
		acc.put("pwd", md5(pwd));
		// The mail is only added to mails for the caller to read and nothing is delivered, though
		// the answer tells the app the password was sent.
		mails.add(new String[]{email, "Your new BioRes password is: " + pwd});
		return new JSONObject().put("msg", "A new password has been sent to " + email + ".");
	}

	private Object news(JSONObject acc) throws JSONException {
		JSONObject seen = acc.optJSONObject("seen");
		if (seen == null)
			acc.put("seen", seen = new JSONObject());
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < news.length(); i++)
			if (!seen.has(news.getJSONObject(i).getInt("id") + "")) {
				html.append(html.length() > 0 ? "<br><br>" : "").append(news.getJSONObject(i).getString("html"));
				seen.put(news.getJSONObject(i).getInt("id") + "", true);
			}
		return new JSONObject().put("html", html.toString());
	}

	// ---- databases

	private JSONArray dbList() throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < dbs.length(); i++) {
			JSONObject db = new JSONObject(dbs.getJSONObject(i).toString());
			db.remove("entries");
			out.put(db);
		}
		return out;
	}

	private JSONObject db(String id) throws Err, JSONException {
		for (int i = 0; i < dbs.length(); i++)
			if ((dbs.getJSONObject(i).getInt("id") + "").equals(id.trim()))
				return dbs.getJSONObject(i);
		throw new Err(105, "Unknown database " + id);
	}

	/** The entries of a DB in the answer format of a test result. */
	private List<JSONObject> entries(JSONObject db) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray es = db.getJSONArray("entries");
		for (int i = 0; i < es.length(); i++) {
			JSONObject e = es.getJSONObject(i);
			out.add(new JSONObject().put("db_id", db.getInt("id")).put("item_id", e.getInt("item_id")).put("title", e.getString("title"))
					.put("subtitle", db.getString("title")).put("text", e.getString("title")).put("group", e.optString("group"))
					.put("url", url() + "?api=3&mode=page&topic=item&item_id=" + e.getInt("item_id")).put("source", "BioRes " + db.getString("title"))
					.put("description", e.getString("description")).put("send", (Integer.parseInt(db.getString("send")) & 1) == 0 ? "0"
							: e.optString("send", "1")).put("potenz", e.optString("potenz", "0")).put("percent", JSONObject.NULL)
					.put("intensity", JSONObject.NULL).put("freq", freq(e)).put("subtest_id", e.optString("subtest"))
					.put("subtest_text", e.optString("subtest_text")));
		}
		return out;
	}

	private JSONObject item(int itemID) throws Err, JSONException {
		for (int i = 0; i < dbs.length(); i++)
			for (JSONObject e : entries(dbs.getJSONObject(i)))
				if (e.getInt("item_id") == itemID)
					return e;
		throw new Err(106, "Unknown entry " + itemID);
	}

	private JSONObject raw(int itemID) throws JSONException {
		for (int i = 0; i < dbs.length(); i++)
			for (int j = 0; j < dbs.getJSONObject(i).getJSONArray("entries").length(); j++)
				if (dbs.getJSONObject(i).getJSONArray("entries").getJSONObject(j).getInt("item_id") == itemID)
					return dbs.getJSONObject(i).getJSONArray("entries").getJSONObject(j);
		return null;
	}

	/** An entry's own frequency, or one made from its title. */
	private static double freq(JSONObject e) throws JSONException {
		return e.has("freq") ? e.getDouble("freq") : 150 + Math.abs(e.getString("title").hashCode() % 600);
	}

	private Object search(JSONObject acc, String q) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < dbs.length() && !q.isEmpty(); i++) {
			StringBuilder titles = new StringBuilder();
			for (JSONObject e : entries(dbs.getJSONObject(i)))
				if ((e.getString("title") + " " + e.getString("description")).toLowerCase().contains(q))
					titles.append(titles.length() > 0 ? ", " : "").append(e.getString("title"));
			if (titles.length() > 0)
				out.put(new JSONObject().put("db_id", dbs.getJSONObject(i).getInt("id")).put("text", titles));
		}
		return new JSONObject().put("matches", out);
	}

	// ---- tests

	/** Evaluates the uploaded files against the chosen DBs: each entry's score comes from the bytes. */
	private Object evaluate(JSONObject acc, Map<String, String> p, List<byte[]> files) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : files)
			all.write(f);
		byte[] bytes = all.toByteArray();
		if (bytes.length == 0)
			throw new Err(107, "No test data was received.");
		String[] ids = p.getOrDefault("dbList", "").split(",");
		JSONArray results = new JSONArray();
		for (String id : ids) {
			JSONObject db = db(id);
			Map<String, JSONObject> best = new HashMap<>();
			List<JSONObject> ranked = new ArrayList<>();
			for (JSONObject e : entries(db)) {
				CRC32 crc = new CRC32();
				crc.update(bytes);
				crc.update((e.getInt("item_id") + "").getBytes());
				int score = 10 + (int) (crc.getValue() % 91);
				e.put("percent", db.getInt("nopercent") == 1 ? JSONObject.NULL : score + "").put("score", score);
				if (db.has("trigger"))
					e.put("trigger", db.getString("trigger"));
				if (e.getString("potenz").equals("1"))
					e.put("potency", "D" + (score / 10 * 3));
				if (db.getInt("id") == 8885) {
					String[] c = raw(e.getInt("item_id")).getString("rgb").split(",");
					float[] hsv = rgbToHsv(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
					e.put("title", (int) (hsv[0] / 360 * 65535) + "," + score + ";" + String.join(",", c));
				}
				JSONObject other = best.get(e.getString("group"));
				if (!e.getString("group").isEmpty() && (other == null || other.getInt("score") < score))
					best.put(e.getString("group"), e);
				int at = 0;
				while (at < ranked.size() && ranked.get(at).getInt("score") >= score)
					at++;
				ranked.add(at, e);
			}
			List<JSONObject> chosen = best.isEmpty() ? ranked.subList(0, Math.min(db.getInt("results"), ranked.size()))
					: new ArrayList<>(best.values());
			for (JSONObject e : chosen) {
				e.remove("score");
				results.put(e);
			}
		}
		long testID = Long.parseLong(p.getOrDefault("testID", "0"));
		JSONObject data = new JSONObject().put("avail_credits", acc.optInt("credits")).put("results", results)
				.put("test_id", testID > 0 ? testID : ++lastTestID)
				.put("result_comment", "Evaluated " + bytes.length + " bytes from " + files.size() + " file(s).");
		if (ids.length == 1) {
			int min = 255, max = 0;
			long sum = 0;
			for (byte b : bytes) {
				min = Math.min(min, b & 255);
				max = Math.max(max, b & 255);
				sum += b & 255;
			}
			data.put("scale_info", new JSONObject().put("min", min).put("max", max).put("avg", (int) (sum / bytes.length))
					.put("db_id", Integer.parseInt(ids[0].trim())));
		}
		return envelope(data);
	}

	private static float[] rgbToHsv(int r, int g, int b) {
		int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
		float h = d == 0 ? 0 : max == r ? 60f * (g - b) / d : max == g ? 60f * (b - r) / d + 120 : 60f * (r - g) / d + 240;
		return new float[]{(h + 360) % 360, max == 0 ? 0 : (float) d / max, max / 255f};
	}

	// ---- sending and sound

	/** The entries (item ids) the account has allowed to be sent. */
	private static JSONObject granted(JSONObject acc) throws JSONException {
		if (!acc.has("granted"))
			acc.put("granted", new JSONObject());
		return acc.getJSONObject("granted");
	}

	/**
	 * The send texts of the chosen entries; entries that may not be sent, or that need the account's
	 * permission ("permission": 1) it has not given yet, deny the permission.
	 */
	private Object send(JSONObject acc, Map<String, String> p) throws Exception {
		String[] items = p.getOrDefault("items", "").split(","), pot = p.getOrDefault("potencies", "").split(",", -1);
		StringBuilder text = new StringBuilder(), denied = new StringBuilder();
		List<String> deniedIDs = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			JSONObject e = item(Integer.parseInt(items[i].trim()));
			String t = e.getString("title") + (i < pot.length && !pot[i].isEmpty() ? " " + pot[i] : "");
			if (e.getString("send").equals("1") && (raw(e.getInt("item_id")).optInt("permission") == 0 || granted(acc).has(items[i].trim())))
				text.append(" ").append(t);
			else {
				denied.append(denied.length() > 0 ? ", " : " ").append(t);
				deniedIDs.add(items[i].trim());
			}
		}
		if (denied.length() > 0)
			throw new Err(108, "These entries can't be sent:" + denied, new JSONObject().put("url",
					url() + "?api=3&mode=page&topic=sendDenied&items=" + String.join(",", deniedIDs) + "&sid=" + p.get("sid")));
		return new JSONObject().put("pre", "BIORES").put("send", text.toString().trim()).put("post", "ENDE").put("offset", 0)
				.put("delay", Boolean.parseBoolean(p.get("mono")) ? 500 : 0);
	}

	/** The orgon wave: one tone per colour sent, its pitch from the colour's hue. */
	private byte[] wave(Map<String, String> p) {
		List<double[]> tones = new ArrayList<>();
		for (String c : (p.getOrDefault("pre", "") + "," + p.getOrDefault("colors", "")).split(","))
			if (!c.isEmpty()) {
				int rgb = (int) Long.parseLong(c.trim());
				tones.add(new double[]{200 + 2 * rgbToHsv(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255)[0]});
			}
		return wav(tones.toArray(new double[0][]), 0.5);
	}

	/** The music of a test: the base sound together with each result's tone. */
	private byte[] musicTest(JSONObject acc, Map<String, String> p) throws Exception {
		double base = freq(item(Integer.parseInt(p.get("base"))));
		List<double[]> tones = new ArrayList<>();
		for (String id : p.getOrDefault("items", "").split(","))
			tones.add(new double[]{base, freq(item(Integer.parseInt(id.trim())))});
		return wav(tones.toArray(new double[0][]), 4);
	}

	/** 16-bit mono PCM at 8 kHz: one segment per chord, each of the given seconds. */
	static byte[] wav(double[][] chords, double seconds) {
		int rate = 8000, n = (int) (rate * seconds), size = 2 * n * chords.length;
		ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
		for (double[] chord : chords)
			for (int i = 0; i < n; i++) {
				double v = 0;
				for (double f : chord)
					v += Math.sin(2 * Math.PI * f * i / rate) / chord.length;
				b.putShort((short) (v * 12000));
			}
		return b.array();
	}

	// ---- visit PDF

	private static List<String> visit(String json) throws JSONException {
		JSONObject v = new JSONObject(json);
		List<String> lines = new ArrayList<>();
		lines.add("BioRes - visit of " + new java.util.Date(v.getLong("date")));
		lines.add("");
		if (!v.optString("comment_text").isEmpty())
			lines.add("Comment: " + v.getString("comment_text"));
		JSONArray tests = v.optJSONArray("tests");
		for (int i = 0; tests != null && i < tests.length(); i++) {
			JSONObject t = tests.getJSONObject(i);
			lines.add("");
			lines.add("Test of " + new java.util.Date(t.optLong("time") * 1000) + ": " + t.optString("DBs", t.optString("db_IDs")));
			if (!t.optString("text").isEmpty())
				lines.add("  " + t.getString("text"));
			JSONArray res = t.optJSONArray("res");
			for (int j = 0; res != null && j < res.length(); j++) {
				JSONObject r = res.getJSONObject(j);
				lines.add("  - " + r.optString("title") + (r.has("potenz") ? " " + r.optString("potenz") : "")
						+ (r.has("percent") ? "  " + r.optString("percent") + " %" : ""));
			}
		}
		return lines;
	}

	/** A minimal PDF with the lines in Helvetica, 50 lines a page. */
	static byte[] pdf(List<String> lines) {
		List<String> objs = new ArrayList<>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("");
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
		StringBuilder kids = new StringBuilder();
		for (int from = 0; from < Math.max(1, lines.size()); from += 50) {
			StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
			for (String l : lines.subList(from, Math.min(lines.size(), from + 50)))
				c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
			c.append("ET");
			objs.add("<< /Length " + c.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + c + "\nendstream");
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ objs.size() + " 0 R >>");
			kids.append(objs.size()).append(" 0 R ");
		}
		objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + (objs.size() - 3) / 2 + " >>");
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		out.append(xref).append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(out.length()).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- /sync/

	private Object sync(String mode, Map<String, String> p, List<byte[]> files, List<String> names) throws Exception {
		JSONObject acc = account(p);
		String key = acc.optString("email", acc.getString("hash"));
		if (!synced.containsKey(key))
			synced.put(key, new JSONObject());
		JSONObject store = synced.get(key);
		switch (mode) {
			case "getClients4Upload": {
				JSONArray list = new JSONArray(p.get("clientList")), out = new JSONArray();
				acc.put("pending", list);
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i), old = store.optJSONObject(c.getInt("id") + "");
					boolean data = old == null || old.optLong("ts_user") < c.getLong("ts_user");
					boolean log = c.has("ts_log") && (old == null || old.optLong("ts_log") < c.getLong("ts_log"));
					if (data || log)
						out.put(new JSONObject().put("id", c.getInt("id")).put("data", data).put("log", log));
				}
				return new JSONObject().put("clientList2Upload", out);
			}
			case "uploadClientData": {
				JSONArray users = new JSONArray(p.get("clientData")), pending = acc.optJSONArray("pending");
				for (int i = 0; pending != null && i < pending.length(); i++) {
					JSONObject c = pending.getJSONObject(i), old = store.optJSONObject(c.getInt("id") + "");
					if (old == null)
						store.put(c.getInt("id") + "", old = new JSONObject());
					for (int j = 0; j < users.length(); j++)
						if (users.getJSONObject(j).getInt("ID") == c.getInt("id"))
							old.put("data", users.getJSONObject(j)).put("ts_user", c.getLong("ts_user"));
					if (names.contains(c.getInt("id") + ".zip"))
						old.put("files", zipNames(files.get(names.indexOf(c.getInt("id") + ".zip")))).put("ts_log", c.optLong("ts_log"));
				}
				return JSONObject.NULL;
			}
			case "getClients4Download": {
				JSONArray list = new JSONArray(p.get("clientList")), out = new JSONArray();
				JSONObject missing = new JSONObject(store.toString());
				for (int i = 0; i < list.length(); i++)
					missing.remove(list.getJSONObject(i).getInt("id") + "");
				for (java.util.Iterator<String> it = missing.keys(); it.hasNext(); )
					out.put(new JSONObject().put("id", Integer.parseInt(it.next())));
				return new JSONObject().put("clientList2Download", out);
			}
			default:
				throw new Err(99, "Unknown mode " + mode);
		}
	}

	private static JSONArray zipNames(byte[] zip) throws IOException {
		JSONArray out = new JSONArray();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				out.put(e.getName());
		}
		return out;
	}

	// ---- pages and files

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
	}

	/**
	 * Web pages by topic: an entry (item_id), the booking page of a module (by the button that books
	 * it, or all of them for "modules"), buying DBs, terms, a denied send, or any other topic.
	 */
	private Object page(Map<String, String> p) throws Exception {
		String topic = p.getOrDefault("topic", "");
		if (p.containsKey("item_id")) {
			JSONObject e = item(Integer.parseInt(p.get("item_id")));
			return html(e.getString("title"), "<p>" + e.getString("subtitle") + "</p><p>" + e.getString("description") + "</p>");
		}
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < mods.length(); i++) {
			JSONObject m = mods.getJSONObject(i);
			if (topic.equals("modules") || topic.equals(m.optString("button")))
				list.append("<li>Module ").append(m.getString("name")).append(": not booked, expired on ")
						.append(new java.util.Date(m.getLong("expires") * 1000)).append("</li>");
		}
		if (list.length() > 0)
			return html("Booking", "<ul>" + list + "</ul><p>Bookings are not taken here: nothing is booked.</p>");
		if (topic.equals("btn_buyDBs")) {
			for (int i = 0; i < dbs.length(); i++)
				if ((Integer.parseInt(dbs.getJSONObject(i).getString("send")) & 2) != 0)
					list.append("<li>").append(dbs.getJSONObject(i).getString("title")).append("</li>");
			return html("Buy databases", "<ul>" + list + "</ul><p>Purchases are not taken here: nothing is booked."
					+ " <a href=\"biores://done\">Buy</a></p>");
		}
		if (topic.equals("terms"))
			return html("New terms", "<p>Our terms of use have changed. Please read and accept them.</p><p><a href=\"" + url()
					+ "?api=3&mode=ackNotice&sid=" + p.get("sid") + "\">Accept</a></p>");
		if (topic.equals("sendDenied")) {
			for (String id : p.getOrDefault("items", "").split(","))
				list.append(list.length() > 0 ? ", " : "").append(item(Integer.parseInt(id.trim())).getString("title"));
			return html("Sending not possible", "<p>These entries may only be sent with your permission: " + list + "</p><p><a href=\""
					+ url() + "?api=3&mode=grant&items=" + p.get("items") + "&sid=" + p.get("sid") + "\">Allow</a></p>");
		}
		return html(topic.isEmpty() ? "BioRes" : topic, "<p>Information about " + topic + (p.containsKey("db_id") ? " of database "
				+ db(p.get("db_id")).getString("title") : "") + ".</p>");
	}

	private Object details(Map<String, String> p) throws Exception {
		account(p);
		JSONObject db = db(p.getOrDefault("db_id", ""));
		StringBuilder list = new StringBuilder("<ul>");
		for (JSONObject e : entries(db))
			list.append("<li><b>").append(e.getString("title")).append("</b>: ").append(e.getString("description")).append("</li>");
		return html(db.getString("title"), "<p>" + db.getString("description") + "</p>" + list + "</ul>");
	}

	/** The update's file: a zip named as the app's package. */
	private byte[] apk() throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Unlike an installable Android package, which must hold a manifest and compiled code,
		// this zip carries only version.txt with the update's version, yet it is served under the
		// APK content type.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(update.getString("version").getBytes());
		}
		return out.toByteArray();
	}

	// ---- HTTP helpers

	private static void parseQuery(String query, Map<String, String> p) throws IOException {
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.contains("="))
				p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
	}

	/** multipart/form-data: fields go to p, files (parts with a file name) to files and names. */
	private static void parseMultipart(HttpExchange ex, Map<String, String> p, List<byte[]> files, List<String> names) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		in.transferTo(buf);
		if (type == null || !type.contains("boundary="))
			return;
		String body = buf.toString("ISO-8859-1"), boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head), content = part.substring(head + 4, part.length() - 2);
			String name = headers.replaceAll("(?s).*[^e]name=\"([^\"]*)\".*", "$1");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=\"")) {
				files.add(bytes);
				names.add(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
			} else
				p.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	static String md5(String s) {
		try {
			StringBuilder out = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				out.append(String.format("%02x", b));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
