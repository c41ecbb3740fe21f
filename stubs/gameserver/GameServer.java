// Stand-in for the game's server (not rebuilt) on 127.0.0.1: placeholder key, product list, recharges kept.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public final List<String> recharges = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public GameServer(String... skus) throws IOException, JSONException {
		JSONObject group = new JSONObject().put("type", "inapp").put("data", new JSONArray(Arrays.asList(skus)));
		final String products = new JSONObject().put("content", new JSONArray().put(group).toString()).toString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/public-key", exchange -> answer(exchange, "[\"placeholder-key\"]"));
		server.createContext("/api/product-list", exchange -> answer(exchange, products));
		server.createContext("/api/recharge-data", exchange -> {
			recharges.add(exchange.getRequestURI().getQuery());
			answer(exchange, "OK");
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
