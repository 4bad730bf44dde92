/*
 * Stand-in for the tracker web server, which can't be had here. It serves
 * http://tracker.example/uplo_test.php, which stores an uploaded position, and
 * https://hiking-server.example/track_group_json.php, which answers an eventID with the latest
 * stored position of each phone of that event. Runs point both names at this machine with
 * -Djdk.net.hosts.file=stubs/hosts and trust its self-signed certificate (made with keytool on
 * first start in the folder given as the argument) through -Djavax.net.ssl.trustStore.
 * It prints "ready" once both ports are bound, and stops when its standard input closes.
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
	private static final char[] PASSWORD = "changeit".toCharArray();

	// eventID -> phone -> latest position (lat, lng, phone, time, altitude)
	private static final Map<String, Map<String, Map<String, String>>> events = new HashMap<>();

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/stub-server");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/uplo_test.php", TrackerServer::upload);
			server.createContext("/track_group_json.php", TrackerServer::group);
			server.start();
		}
		System.out.println("ready");
		System.out.flush();
		while (System.in.read() >= 0) {
		}
		System.exit(0);
	}

	private static void upload(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		Map<String, String> position = new LinkedHashMap<>();
		try {
			position.put("lat", String.valueOf(Double.parseDouble(form.get("latitude"))));
			position.put("lng", String.valueOf(Double.parseDouble(form.get("longitude"))));
		} catch (RuntimeException e) {
			answer(exchange, 400, "latitude and longitude must be numbers");
			return;
		}
		position.put("phone", form.getOrDefault("phonenumber", ""));
		// the app encodes the date once more before the form encoding
		position.put("time", URLDecoder.decode(form.getOrDefault("date", ""), StandardCharsets.UTF_8));
		position.put("altitude", form.getOrDefault("extrainfo", ""));
		synchronized (events) {
			Map<String, Map<String, String>> phones = events.computeIfAbsent(
					form.getOrDefault("eventID", ""), k -> new LinkedHashMap<>());
			Map<String, String> last = phones.get(position.get("phone"));
			if (last == null || last.get("time").compareTo(position.get("time")) <= 0) {
				phones.put(position.get("phone"), position);
			}
		}
		answer(exchange, 200, "OK");
	}

	private static void group(HttpExchange exchange) throws IOException {
		String eventID = form(exchange).getOrDefault("eventID", "");
		StringBuilder json = new StringBuilder("[");
		synchronized (events) {
			for (Map<String, String> position : events.getOrDefault(eventID, new HashMap<>()).values()) {
				json.append(json.length() > 1 ? ",{" : "{");
				String separator = "";
				for (Map.Entry<String, String> field : position.entrySet()) {
					json.append(separator).append('"').append(field.getKey()).append("\":\"")
							.append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\""))
							.append('"');
					separator = ",";
				}
				json.append('}');
			}
		}
		answer(exchange, 200, json.append(']').toString());
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// A self-signed certificate for hiking-server.example, and a trust store that holds it.
	private static SSLContext sslContext(File dir) throws Exception {
		File keys = new File(dir, "server.jks");
		if (!keys.exists()) {
			dir.mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "tracker", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=hiking-server.example",
					"-ext", "SAN=dns:hiking-server.example", "-storetype", "JKS",
					"-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keys)) {
			keyStore.load(in, PASSWORD);
		}
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("tracker", keyStore.getCertificate("tracker"));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "trust.jks"))) {
			trustStore.store(out, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
