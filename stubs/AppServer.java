/*
 * Stand-in for the vendor's app and push servers, which can't be had here: a small working server on the
 * JDK's own HTTP server. It answers the app's content GET from the JSON files under stubs/data/, serves the
 * pictures and icons under stubs/files/, keeps and prints each device registration, and answers the push
 * polls from stubs/messages.txt (lines of app id, message id and text, split by tabs), holding a poll that
 * has no message yet a few seconds before it answers empty.
 * Run on its own: java stubs/AppServer.java PORT (from the project's folder).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AppServer {

	// how long a poll with no message is held
	public static final int HOLD_MILLIS = 2000;

	// member variables
	private final File m_root = new File("stubs");
	private final HttpServer m_server;
	public final List<String> m_registrations = new ArrayList<String>();

	// ctor: serves on the port of this machine (0 for any free one)
	public AppServer(final int port) throws IOException {

		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/", this::handle);
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.start();
	}

	public String address() {

		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	public void stop() {

		m_server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {

		final String path = exchange.getRequestURI().getPath();
		final Map<String, String> query = new HashMap<String, String>();

		if (exchange.getRequestURI().getRawQuery() != null) {

			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {

				final String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}

		try {

			if (path.equals("/app_helper/app_service/wsRegisterDeviceForNotifcations.aspx")) {

				// keep and print the registration
				synchronized (m_registrations) {

					m_registrations.add(exchange.getRequestURI().getRawQuery());
				}

				System.out.println("registered: " + exchange.getRequestURI().getRawQuery());
				reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));

			} else if (path.equals("/app_helper/app_service/wsGetItems.aspx")) {

				// the items of the app's screen under the parent
				final String parent = query.getOrDefault("Parent", "");
				file(exchange, new File(m_root, "data/" + query.get("AppID") + "_" + query.get("ScreenID") + (parent.isEmpty() ? "" : "_" + parent) + ".json"));

			} else if (path.startsWith("/app_helper/files/")) {

				// a picture or icon
				file(exchange, new File(m_root, "files/" + path.substring("/app_helper/files/".length())));

			} else if (path.startsWith("/GET/")) {

				// /GET/<phone id>/<app id>/<last message id>
				final String[] parts = path.split("/");
				reply(exchange, 200, poll(parts[3], Integer.parseInt(parts[4])).getBytes(StandardCharsets.UTF_8));

			} else {

				reply(exchange, 404, new byte[0]);
			}

		} catch (Exception e) {

			reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The first message for the app after the last one, held a few seconds when there is none
	 */
	private String poll(final String appID, final int lastID) throws Exception {

		for (String line : Files.readAllLines(new File(m_root, "messages.txt").toPath(), StandardCharsets.UTF_8)) {

			final String[] parts = line.split("\t", 3);

			if (parts.length == 3 && parts[0].equals(appID) && Integer.parseInt(parts[1]) > lastID) {

				return "{\"id\":" + parts[1] + ",\"msg\":\"" + parts[2].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
			}
		}

		Thread.sleep(HOLD_MILLIS);
		return "";
	}

	private void file(final HttpExchange exchange, final File file) throws IOException {

		if (file.isFile()) {

			reply(exchange, 200, Files.readAllBytes(file.toPath()));

		} else {

			reply(exchange, 404, new byte[0]);
		}
	}

	private void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {

		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);

		try (OutputStream os = exchange.getResponseBody()) {

			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {

		final AppServer server = new AppServer(Integer.parseInt(args[0]));
		System.out.println("app and push server stand-in at " + server.address());
	}
}
