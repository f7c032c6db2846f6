package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the flights servers the app talks to, which can't be had here: the airport's
 * configuration file, the departures page, the registration server (smsgate, smsdeletegate) and
 * the keepalive time. The app reaches it as its HTTP proxy, so its own URLs stay:
 *   java stubs/server/FlightsServer.java PORT [DATA_DIR]
 * then run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * DATA_DIR (default stubs/server) holds config.properties and departures.txt.
 */
public class FlightsServer {

	private final Path dataDir;
	// deleteId -> the registration's query
	private final Map<String, String> registrations = new ConcurrentHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger(1);

	FlightsServer(Path dataDir) {
		this.dataDir = dataDir;
	}

	public static HttpServer start(int port, String dataDir) throws IOException {
		FlightsServer flights = new FlightsServer(Paths.get(dataDir));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			String body;
			int status = 200;
			try {
				body = flights.answer(exchange.getRequestURI().getPath(), query(exchange));
			} catch (Exception e) {
				body = e.toString();
			}
			if (body == null) {
				status = 404;
				body = "not found";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.start();
		return http;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port, args.length > 1 ? args[1] : "stubs/server");
		System.out.println("flights server stand-in on 127.0.0.1:" + port);
	}

	String answer(String path, Map<String, String> query) throws IOException {
		if (path.endsWith(".properties")) {
			return new String(Files.readAllBytes(dataDir.resolve("config.properties")), StandardCharsets.UTF_8);
		}
		if (path.endsWith("/departures")) {
			return departuresPage();
		}
		if (path.endsWith("/smsgate")) {
			if ("1".equals(query.get("smscheck"))) {
				return isOnBoard(query.get("sms")) ? "1" : "0";
			}
			String id = String.valueOf(nextId.getAndIncrement());
			registrations.put(id, "flight=" + query.get("sms") + ",phone=" + query.get("phone")
					+ ",email=" + query.get("email") + ",mobile=" + query.get("mobile"));
			return "1-" + id;
		}
		if (path.endsWith("/smsdeletegate")) {
			return registrations.remove(String.valueOf(query.get("id"))) != null ? "1" : "0";
		}
		if (path.endsWith("/time")) {
			return String.valueOf(System.currentTimeMillis());
		}
		return null;
	}

	private List<String> departures() throws IOException {
		return Files.readAllLines(dataDir.resolve("departures.txt"), StandardCharsets.UTF_8);
	}

	// The page the app scrapes: the time in the title and the last-update meta, records joined by ";" in the body.
	private String departuresPage() throws IOException {
		Date now = new Date();
		return "<html><head><title>" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(now) + " - Departures</title>"
				+ "<meta name=\"last-update\" content=\"" + new SimpleDateFormat("HH:mm").format(now) + "\"></head>"
				+ "<body>" + String.join(";", departures()) + "</body></html>";
	}

	// sms is the app's flight id: "2-<planned>-<company code>"
	private boolean isOnBoard(String sms) throws IOException {
		String[] id = sms == null ? new String[0] : sms.split("-", 3);
		if (id.length < 3) {
			return false;
		}
		for (String record : departures()) {
			String[] fields = record.split(",");
			if (fields.length > 2 && fields[0].trim().equals(id[2].trim()) && fields[2].trim().equals(id[1].trim())) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
