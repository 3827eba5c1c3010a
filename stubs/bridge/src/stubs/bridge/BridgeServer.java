/*
 * Stand-in for a Philips Hue bridge (a device, not rebuilt): a small HTTP server on 127.0.0.1
 * holding a few lamps in memory. It answers the bridge discovery, push-link pairing (POST /api while
 * the link button is pressed), the full state, the lamps, a lamp's state, the config name and the
 * search for new lamps, in the bridge's JSON.
 */
package stubs.bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class BridgeServer {

	private final HttpServer server;
	private final JSONObject lights = new JSONObject();
	private final JSONObject config = new JSONObject();
	private final Set<String> users = new HashSet<>();
	/** A lamp in reach that joins on the next search, and the lamps the last search found. */
	private JSONObject unjoined;
	private final JSONObject found = new JSONObject();
	private long linkPressed, searchEnds;

	private BridgeServer(HttpServer server) throws JSONException {
		this.server = server;
		config.put("name", "Philips hue").put("ipaddress", "127.0.0.1").put("bridgeid", "001788FFFE000001");
		lights.put("1", lamp("Hue color lamp 1", 1)).put("2", lamp("Hue color lamp 2", 2)).put("3", lamp("Hue go", 3));
		unjoined = lamp("Hue lightstrip", 4);
		found.put("lastscan", "none");
	}

	private static JSONObject lamp(String name, int n) throws JSONException {
		String id = "00:17:88:01:00:00:00:0" + n + "-0b";
		return new JSONObject().put("name", name).put("uniqueid", id).put("luminaireuniqueid", id.substring(0, 23))
				.put("manufacturername", "Philips").put("type", "Extended color light")
				.put("state", new JSONObject().put("on", false).put("bri", 254).put("hue", 8418).put("sat", 140).put("reachable", true));
	}

	/** Starts the bridge on a free port of 127.0.0.1. */
	public static BridgeServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final BridgeServer bridge;
		try {
			bridge = new BridgeServer(server);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				String answer;
				try {
					answer = bridge.answer(x.getRequestMethod(), x.getRequestURI().getPath(), read(x.getRequestBody()));
				} catch (JSONException e) {
					answer = "[{\"error\":{\"type\":2,\"address\":\"\",\"description\":\"body contains invalid json\"}}]";
				}
				byte[] b = answer.getBytes("UTF-8");
				x.getResponseHeaders().set("Content-Type", "application/json");
				x.sendResponseHeaders(200, b.length);
				OutputStream out = x.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		server.start();
		return bridge;
	}

	/** Presses the bridge's link button: one app may pair within the next 30 s. */
	public synchronized void pressLinkButton() {
		linkPressed = System.currentTimeMillis();
	}

	/** Lamp n as the bridge holds it. */
	public synchronized JSONObject light(int n) throws JSONException {
		return new JSONObject(lights.getJSONObject("" + n).toString());
	}

	public synchronized String name() throws JSONException {
		return config.getString("name");
	}

	private synchronized String answer(String method, String path, String body) throws JSONException {
		String[] p = path.replaceAll("/+$", "").split("/");
		if (path.equals("/discovery"))
			return new JSONArray().put(new JSONObject().put("id", config.getString("bridgeid")).put("internalipaddress", address())).toString();
		if (p.length == 2 && p[1].equals("api") && method.equals("POST")) {
			if (System.currentTimeMillis() - linkPressed > 30000)
				return error(101, "", "link button not pressed");
			linkPressed = 0;
			String user = UUID.randomUUID().toString().replace("-", "");
			users.add(user);
			return "[{\"success\":{\"username\":\"" + user + "\"}}]";
		}
		String resource = path.replaceFirst("^/api/[^/]*", "");
		if (p.length < 3 || !p[1].equals("api") || !users.contains(p[2]))
			return error(1, resource.isEmpty() ? "/" : resource, "unauthorized user");
		if (searchEnds > 0 && System.currentTimeMillis() > searchEnds) {
			searchEnds = 0;
			found.put("lastscan", new java.util.Date().toString());
			if (unjoined != null) {
				String n = "" + (lights.length() + 1);
				lights.put(n, unjoined);
				found.put(n, new JSONObject().put("name", unjoined.getString("name")));
				unjoined = null;
			}
		}
		switch (method + " " + resource.replaceAll("/lights/[0-9]+/", "/lights/n/")) {
		case "GET ":
			return new JSONObject().put("lights", lights).put("config", config).toString();
		case "GET /lights":
			return lights.toString();
		case "GET /config":
			return config.toString();
		case "GET /lights/new":
			return searchEnds > 0 ? new JSONObject().put("lastscan", "active").toString() : found.toString();
		case "POST /lights":
			searchEnds = System.currentTimeMillis() + 1000;
			for (Iterator<String> it = found.keys(); it.hasNext(); )
				if (!it.next().equals("lastscan"))
					it.remove();
			return "[{\"success\":{\"/lights\":\"Searching for new devices\"}}]";
		case "PUT /config":
			return put(resource, config, new JSONObject(body));
		case "PUT /lights/n/state":
			JSONObject lamp = lights.optJSONObject(p[4]);
			if (lamp == null)
				return error(3, "/lights/" + p[4], "resource, /lights/" + p[4] + ", not available");
			return put(resource, lamp.getJSONObject("state"), new JSONObject(body));
		default:
			return error(4, resource, "method, " + method + ", not available for resource, " + resource);
		}
	}

	/** Sets each field of the body on the target; one success entry per field. */
	private static String put(String resource, JSONObject target, JSONObject body) throws JSONException {
		JSONArray reply = new JSONArray();
		for (Iterator<String> it = body.keys(); it.hasNext(); ) {
			String key = it.next();
			target.put(key, body.get(key));
			reply.put(new JSONObject().put("success", new JSONObject().put(resource + "/" + key, body.get(key))));
		}
		return reply.toString();
	}

	private static String error(int type, String address, String description) throws JSONException {
		return new JSONArray().put(new JSONObject().put("error", new JSONObject().put("type", type)
				.put("address", address).put("description", description))).toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		return b.toString("UTF-8");
	}

	/** The bridge's address as discovery reports it. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The discovery URL the app's IO_Util.getBridgeIP is pointed at. */
	public String discoveryUrl() {
		return "http://" + address() + "/discovery";
	}

	public void stop() {
		server.stop(0);
	}
}
