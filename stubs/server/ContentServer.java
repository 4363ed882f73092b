/**
 * Stands in for the app's content server (the back end that serves each section's items, its page infos and the
 * items' photos). JDK only. Run alone: java stubs/server/ContentServer.java [PORT] [DATADIR] (18083 and
 * stubs/server/content by default), or in-process: ContentServer s = ContentServer.start(port, dataDir);
 * s.setDeactivated(true); s.stop();
 *
 * GET /sections/NAME/items[?page=N][&geoloc=LAT,LNG] answers
 *   {"deactivated":false,"nextPage":"/sections/NAME/items?page=N+1[&geoloc=[GEOLOC]]" or null,"infos":{...},"items":[...]}
 * from DATADIR/NAME.items (one item's JSON a line, in file order, or nearest first when geoloc holds a location),
 * PAGE_SIZE items a page; "infos" is DATADIR/NAME.infos.json when it exists. {BASE} in the data becomes this
 * server's base URL. While deactivated: {"deactivated":true,"nextPage":null,"items":[]}.
 * GET /photos/NAME.png answers a small generated PNG. GET /deactivated?on=true|false sets the switch.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ContentServer {

	public static final int PAGE_SIZE = 3;
	private static final Pattern LAT = Pattern.compile("\"latitude\"\\s*:\\s*(-?[0-9.]+)");
	private static final Pattern LNG = Pattern.compile("\"longitude\"\\s*:\\s*(-?[0-9.]+)");

	public static final int DEFAULT_PORT = 18083;
	public static final String DEFAULT_DATA_DIR = "stubs/server/content";

	private final HttpServer mServer;
	private final File mDataDir;
	private volatile boolean mDeactivated;

	public static void main(String[] args) throws IOException {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
		System.out.println("ContentServer listening on http://127.0.0.1:" + s.getPort() + "/");
	}

	/** Starts a server on port (0 picks a free one, see getPort) serving dataDir (null for DEFAULT_DATA_DIR). */
	public static ContentServer start(int port, String dataDir) throws IOException {
		return new ContentServer(port, dataDir == null ? DEFAULT_DATA_DIR : dataDir);
	}

	private ContentServer(int port, String dataDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		mDataDir = new File(dataDir);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** While set, every items reply says the app is deactivated. */
	public void setDeactivated(boolean deactivated) {
		mDeactivated = deactivated;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String[] parts = path.split("/");
		if (path.equals("/deactivated")) {
			setDeactivated(Boolean.parseBoolean(query.get("on")));
			reply(exchange, 200, "application/json", ("{\"deactivated\":" + mDeactivated + "}").getBytes(StandardCharsets.UTF_8));
		} else if (parts.length == 3 && parts[1].equals("photos") && parts[2].endsWith(".png")) {
			reply(exchange, 200, "image/png", photo(parts[2]));
		} else if (parts.length == 4 && parts[1].equals("sections") && parts[3].equals("items") && new File(mDataDir, parts[2] + ".items").isFile()) {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			reply(exchange, 200, "application/json", items(parts[2], query, base).getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private String items(String name, Map<String, String> query, String base) throws IOException {
		if (mDeactivated)
			return "{\"deactivated\":true,\"nextPage\":null,\"items\":[]}";
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(mDataDir, name + ".items").toPath(), StandardCharsets.UTF_8))
			if (line.trim().length() > 0)
				lines.add(line.trim());
		String geoloc = query.get("geoloc");
		if (geoloc != null && geoloc.contains(",")) {
			final double lat = Double.parseDouble(geoloc.split(",")[0]);
			final double lng = Double.parseDouble(geoloc.split(",")[1]);
			lines.sort(new Comparator<String>() {
				public int compare(String a, String b) {
					return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
				}
			});
		}
		int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
		int from = Math.min((page - 1) * PAGE_SIZE, lines.size());
		int to = Math.min(from + PAGE_SIZE, lines.size());
		String next = to < lines.size() ? "\"/sections/" + name + "/items?page=" + (page + 1) + (geoloc != null ? "&geoloc=[GEOLOC]" : "") + "\"" : "null";
		File infos = new File(mDataDir, name + ".infos.json");
		StringBuilder sb = new StringBuilder("{\"deactivated\":false,\"nextPage\":").append(next);
		if (infos.isFile())
			sb.append(",\"infos\":").append(new String(Files.readAllBytes(infos.toPath()), StandardCharsets.UTF_8).trim());
		sb.append(",\"items\":[").append(String.join(",", lines.subList(from, to))).append("]}");
		return sb.toString().replace("{BASE}", base);
	}

	/** Squared distance in degrees from the item's coordinates (items without any come last). */
	private static double distance(String line, double lat, double lng) {
		Matcher la = LAT.matcher(line);
		Matcher lo = LNG.matcher(line);
		if (!la.find() || !lo.find())
			return Double.MAX_VALUE;
		double dLat = Double.parseDouble(la.group(1)) - lat;
		double dLng = Double.parseDouble(lo.group(1)) - lng;
		return dLat * dLat + dLng * dLng;
	}

	/** A 64x48 PNG in a colour drawn from the photo's name. */
	private static byte[] photo(String name) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
