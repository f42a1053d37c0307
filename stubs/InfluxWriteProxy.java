// Stand-in for InfluxDB 1.8's compatibility endpoint POST /api/v2/write, which Debian's influxdb
// 1.6.7 lacks. It listens on localhost:8086 and hands each write on to influxd's /write on
// localhost:8087: database and retention policy from the bucket, user and password from the
// "Token user:password" header, the precision mapped to 1.x's letters. Run: java stubs/InfluxWriteProxy.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InfluxWriteProxy {
	private static final Map<String, String> PRECISIONS = Map.of("ns", "n", "us", "u", "ms", "ms", "s", "s");
	private static final HttpClient client = HttpClient.newHttpClient();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8086), 0);
		server.createContext("/", exchange -> {
			try {
				// Anything other than a POST to /api/v2/write gets 404 here, whereas InfluxDB 1.8
				// on this port also serves its 1.x /write, /query and /ping endpoints.
				if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/api/v2/write")) {
					forward(exchange);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(502, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("InfluxWriteProxy: localhost:8086/api/v2/write -> localhost:8087/write");
	}

	private static void forward(HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		String[] bucket = query.getOrDefault("bucket", "").split("/", 2);
		String target = "http://localhost:8087/write?db=" + encode(bucket[0])
				+ (bucket.length < 2 ? "" : "&rp=" + encode(bucket[1]))
				+ "&precision=" + PRECISIONS.getOrDefault(query.getOrDefault("precision", "ns"), "n");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Token ") && auth.contains(":")) {
			String[] user = auth.substring("Token ".length()).split(":", 2);
			target += "&u=" + encode(user[0]) + "&p=" + encode(user[1]);
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(target))
				.POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes())).build();
		HttpResponse<byte[]> reply = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
		byte[] body = reply.body();
		exchange.sendResponseHeaders(reply.statusCode(), body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
