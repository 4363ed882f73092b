/*
 * Stands in for the push and analytics back end that the emitter SDK talks to (device records
 * and analytics events). JDK only. Run alone: java stubs/server/PushServer.java [PORT [APP_ID [CLIENT_KEY]]]
 * or in-process: PushServer s = PushServer.start(port, appId, clientKey); ... s.stop();
 *
 * PUT  /devices/{id}  JSON object merged into that device's record (nested objects merged too)
 * GET  /devices/{id}  the record, 404 when unknown
 * POST /events        {"device_id": ..., "events": [{"transaction_id": ..., ...}]} stored, one per transaction_id
 * GET  /events        {"events": [...]} all stored events
 * Every request needs "Authorization: Basic base64(APP_ID:CLIENT_KEY)", else 401.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {

	private final HttpServer server;
	private final String auth;
	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final Map<String, String> events = new LinkedHashMap<String, String>();

	private PushServer(int port, String appId, String clientKey) throws IOException {
		auth = "Basic " + Base64.getEncoder().encodeToString((appId + ":" + clientKey).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handleRequest(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public static PushServer start(int port, String appId, String clientKey) throws IOException {
		return new PushServer(port, appId, clientKey);
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The device's record as JSON, or null. */
	public synchronized String getDevice(String id) {
		return devices.get(id);
	}

	/** Every stored event as a JSON object, in arrival order. */
	public synchronized List<String> getEvents() {
		return new ArrayList<String>(events.values());
	}

	private synchronized void handleRequest(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		System.out.println("PushServer: " + method + " " + path + " " + body);
		if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "{\"error\":\"unauthorized\"}");
		} else if (path.startsWith("/devices/") && path.length() > 9) {
			String id = path.substring(9);
			if ("PUT".equals(method)) {
				String merged = devices.containsKey(id) ? merge(devices.get(id), body.trim()) : body.trim();
				devices.put(id, merged);
				reply(exchange, 200, merged);
			} else if ("GET".equals(method) && devices.containsKey(id)) {
				reply(exchange, 200, devices.get(id));
			} else {
				reply(exchange, "GET".equals(method) ? 404 : 405, "{}");
			}
		} else if (path.equals("/events")) {
			if ("POST".equals(method)) {
				String array = fields(body).get("\"events\"");
				int count = 0;
				for (String event : elements(array == null ? "[]" : array)) {
					String transactionId = fields(event).get("\"transaction_id\"");
					events.put(transactionId != null ? transactionId : "#" + events.size(), event);
					count++;
				}
				reply(exchange, 200, "{\"received\":" + count + "}");
			} else if ("GET".equals(method)) {
				reply(exchange, 200, "{\"events\":[" + String.join(",", events.values()) + "]}");
			} else {
				reply(exchange, 405, "{}");
			}
		} else {
			reply(exchange, 404, "{}");
		}
	}

	/** Merges the top-level keys of b into a; where both hold an object, those are merged too. */
	static String merge(String a, String b) {
		if (!a.startsWith("{") || !b.startsWith("{")) {
			return b;
		}
		Map<String, String> result = fields(a);
		for (Map.Entry<String, String> e : fields(b).entrySet()) {
			String old = result.get(e.getKey());
			result.put(e.getKey(), old == null ? e.getValue() : merge(old, e.getValue()));
		}
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : result.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.append('}').toString();
	}

	/** Top-level members of a JSON object: raw (quoted) key to raw value text. */
	static Map<String, String> fields(String json) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		int i = json.indexOf('{') + 1;
		while (i > 0 && i < json.length()) {
			i = skipSpace(json, i);
			if (i >= json.length() || json.charAt(i) != '"') {
				break;
			}
			int keyEnd = end(json, i);
			int valueStart = skipSpace(json, json.indexOf(':', keyEnd) + 1);
			int valueEnd = end(json, valueStart);
			result.put(json.substring(i, keyEnd), json.substring(valueStart, valueEnd).trim());
			i = skipSpace(json, valueEnd) + 1;
		}
		return result;
	}

	/** Elements of a JSON array as raw text. */
	static List<String> elements(String json) {
		List<String> result = new ArrayList<String>();
		int i = skipSpace(json, json.indexOf('[') + 1);
		while (i > 0 && i < json.length() && json.charAt(i) != ']') {
			int e = end(json, i);
			result.add(json.substring(i, e).trim());
			i = skipSpace(json, skipSpace(json, e) + 1);
		}
		return result;
	}

	/** End (exclusive) of the JSON value that starts at i. */
	private static int end(String s, int i) {
		int depth = 0;
		boolean inString = false;
		for (int j = i; j < s.length(); j++) {
			char c = s.charAt(j);
			if (inString) {
				if (c == '\\') {
					j++;
				} else if (c == '"') {
					inString = false;
					if (depth == 0) {
						return j + 1;
					}
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				if (depth == 0) {
					return j;
				}
				if (--depth == 0) {
					return j + 1;
				}
			} else if (c == ',' && depth == 0) {
				return j;
			}
		}
		return s.length();
	}

	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		PushServer s = start(port, args.length > 1 ? args[1] : "sample-app-id", args.length > 2 ? args[2] : "sample-client-key");
		System.out.println("PushServer listening on http://127.0.0.1:" + s.getPort() + "/");
	}
}
