/*
 * Serves canned HTTP answers on localhost:8000 for the tests. answer and playlist register a
 * status and body per path, handle looks them up on each request and counts it, and hits reads the
 * count back. A path must be registered before the app requests it; otherwise the app gets a 404
 * with no body. Close the server so the next run can bind the port.
 */
package com.mivorio.dev641680.app723642;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' own station server on localhost:8000, where the stations' arrays point: it answers
 * each path with the status and body set for it, and counts the requests.
 */
final class TestStationServer implements AutoCloseable {
	static final String BASE = "http://localhost:8000/";
	private final HttpServer server;
	private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

	TestStationServer() throws IOException, InterruptedException {
		server = bind();
		server.createContext("/", this::handle);
		server.start();
	}

	/** Waits for the port while another run on this machine holds it. */
	private static HttpServer bind() throws IOException, InterruptedException {
		// After two minutes the last BindException is rethrown instead of waiting on.
		long deadline = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** A .pls playlist of the given streams on this server. */
	TestStationServer playlist(String path, String... streams) {
		StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=" + streams.length + "\n");
		for (int i = 0; i < streams.length; i++) {
			pls.append("File").append(i + 1).append('=').append(BASE).append(streams[i]).append('\n');
		}
		return answer(path, 200, pls.toString());
	}

	/**
	 * A second call for the same path replaces the earlier status and body. The method returns
	 * this so calls can be chained.
	 */
	TestStationServer answer(String path, int status, String body) {
		statuses.put(path, status);
		bodies.put(path, body);
		return this;
	}

	int hits(String path) {
		AtomicInteger count = hits.get(path);
		return count != null ? count.get() : 0;
	}

	private void handle(HttpExchange exchange) throws IOException {
		// Strips the leading slash so the key matches the paths given to answer. getPath leaves
		// out any query string.
		String path = exchange.getRequestURI().getPath().substring(1);
		// The count goes up before the lookup, so requests for unregistered paths are counted too.
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		Integer status = statuses.get(path);
		byte[] body = bodies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
		// A length of 0 would mean a chunked body, so an empty body is sent with -1, which means
		// no body at all.
		exchange.sendResponseHeaders(status != null ? status : 404, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once without waiting for open exchanges, which frees
		// the port for the next run.
		server.stop(0);
	}
}
