// STAND-IN: the content server. It stands in for the two config hosts that MainActivity names
// (cfg.config-primary.example, cfg.config-backup.example) and for the CDN hosts that the config
// names. A small HTTP server on loopback serves <root>/<host>/<path>; start() routes every https
// URL of this JVM to it, so the hosts written in the code stay as they are.
package com.zalvonex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContentServer {
	private static ContentServer running;

	public final Path root;
	private final HttpServer server;
	/** Bodies served in place of files, by "host/path". */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/** Hosts that answer 503, as a host that is down. */
	private final Set<String> down = ConcurrentHashMap.newKeySet();
	/** Every "host/path" asked for, query left off, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	private ContentServer(Path root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on stubs/content once for this JVM and routes https to it. */
	public static synchronized ContentServer start() throws IOException {
		if (running == null) {
			running = new ContentServer(Paths.get("stubs", "content").toAbsolutePath());
			final int port = running.server.getAddress().getPort();
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port,
							"/" + u.getHost() + u.getFile()).openConnection();
				}
			});
		}
		return running;
	}

	/** Serves body at "host/path" in place of any file there. */
	public void serve(String hostAndPath, String body) {
		serve(hostAndPath, body.getBytes(StandardCharsets.UTF_8));
	}

	public void serve(String hostAndPath, byte[] body) {
		served.put(hostAndPath, body);
	}

	public void setDown(String host, boolean isDown) {
		if (isDown) down.add(host); else down.remove(host);
	}

	/** Back to the files alone, every host up, no requests seen. */
	public void reset() {
		served.clear();
		down.clear();
		requests.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring(1);
		requests.add(key);
		String host = key.contains("/") ? key.substring(0, key.indexOf('/')) : key;
		byte[] body = served.get(key);
		Path file = root.resolve(key).normalize();
		if (body == null && file.startsWith(root) && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
		}
		int status = down.contains(host) ? 503 : body == null ? 404 : 200;
		if (status != 200) {
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", key.endsWith(".jpg") ? "image/jpeg" : "application/javascript");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
