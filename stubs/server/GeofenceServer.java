// Stand-in for the geofencing SDK's batch server: POST /api/batch.json takes a batch of device
// events ({"device_info": {...}, "application_id": "...", "events": [...]}) and answers with the
// regions and policies of its data file (a JSON object with "application_ids", "regions" and
// "policies", served as it is and re-read on every request); an application_id that is not in the
// file's "application_ids" gets 400. GET /api/batch.json lists the batches received so far.
// Run alone: java stubs/server/GeofenceServer.java PORT [DATAFILE]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeofenceServer {
	public static final String DEFAULT_DATA_FILE = "stubs/server/geofence-regions.json";
	private static final Pattern APP_ID = Pattern.compile("\"application_id\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern APP_IDS = Pattern.compile("\"application_ids\"\\s*:\\s*\\[([^\\]]*)\\]");

	private final HttpServer server;
	private final String dataFile;
	private final List<String> batches = new ArrayList<String>();

	public static void main(String[] args) throws IOException {
		GeofenceServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		System.out.println("GeofenceServer listening on http://localhost:" + s.getPort() + "/api/batch.json");
	}

	/**
	 * @param port - 0 picks a free port (see getPort)
	 * @param dataFile - path of the regions file, null for DEFAULT_DATA_FILE
	 */
	public static GeofenceServer start(int port, String dataFile) throws IOException {
		return new GeofenceServer(port, dataFile == null ? DEFAULT_DATA_FILE : dataFile);
	}

	private GeofenceServer(int port, String dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/batch.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleBatch(exchange);
			}
		});
		server.start();
	}

	private void handleBatch(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			reply(exchange, 200, "[" + String.join(",", getBatches()) + "]");
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, "{\"error\":\"method not allowed\"}");
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String data = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		Matcher appId = APP_ID.matcher(body);
		Matcher known = APP_IDS.matcher(data);
		if (!appId.find() || !known.find() || !known.group(1).contains("\"" + appId.group(1) + "\"")) {
			reply(exchange, 400, "{\"error\":\"unknown application_id\"}");
			return;
		}
		synchronized (batches) {
			batches.add(body);
		}
		reply(exchange, 200, data);
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * @return the bodies of the accepted batch posts, oldest first
	 */
	public List<String> getBatches() {
		synchronized (batches) {
			return new ArrayList<String>(batches);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
