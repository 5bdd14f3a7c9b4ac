/*
 * Stand-in for the radio stations' servers, which the app's first commit does not name: a small
 * local Shoutcast v1 style server. Run it with `java stubs/streamserver/StreamServer.java [port]`
 * (default port 8000). It serves, for any station name:
 *   /<name>.pls and /<name>.m3u  a playlist with the one stream /<name>
 *   /<name>                      an endless audio stream (a WAV sine tone, 8 kHz, 16 bit, mono)
 *   /7.html                      the status line
 *                                CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                                UNIQUELISTENERS,BITRATE,SONGTITLE
 *                                counted from the streams it is serving right now.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
	private static final int MAX_LISTENERS = 32;
	private static final int SAMPLE_RATE = 8000;
	private static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;

	private final int port;
	private int listeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<>();
	private String songTitle = "";

	StreamServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		new StreamServer(port).start();
		System.out.println("Stream server on http://localhost:" + port + "/");
	}

	void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(1);
		String base = "http://localhost:" + port + "/";
		if (path.equals("/7.html")) {
			send(exchange, "text/html", "<html><body>" + status() + "</body></html>");
		} else if (name.endsWith(".pls")) {
			String stream = name.substring(0, name.length() - 4);
			send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + stream
					+ "\nTitle1=" + stream + "\nLength1=-1\nVersion=2\n");
		} else if (name.endsWith(".m3u")) {
			String stream = name.substring(0, name.length() - 4);
			send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + stream + "\n" + base + stream + "\n");
		} else if (name.isEmpty() || name.contains("/")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		} else {
			stream(exchange, name);
		}
	}

	/**
	 * STREAMSTATUS here is 1 whenever someone is listening. In Shoutcast it reports whether a
	 * source is connected.
	 */
	private synchronized String status() {
		return listeners + "," + (listeners > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ listenerAddresses.size() + "," + BITRATE_KBPS + "," + songTitle;
	}

	private void stream(HttpExchange exchange, String name) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(address);
			// The song title comes from the name of the latest stream opened. A Shoutcast server
			// reports the title sent by its source.
			songTitle = "Tone of " + name;
		}
		// The server sends no icy-metaint header and never puts titles into the stream, whatever
		// the client's Icy-MetaData request header asks. A Shoutcast v1 server interleaves titles
		// when asked and answers with an ICY status line rather than HTTP.
		exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
		exchange.getResponseHeaders().set("icy-name", name);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wavHeader());
			byte[] block = new byte[SAMPLE_RATE / 5 * 2];
			double frequency = 220 + Math.abs(name.hashCode() % 660);
			for (long sample = 0; ; ) {
				for (int i = 0; i < block.length; i += 2, sample++) {
					short value = (short) (Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE) * 8000);
					block[i] = (byte) value;
					block[i + 1] = (byte) (value >> 8);
				}
				out.write(block);
				out.flush();
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static byte[] wavHeader() {
		byte[] header = "RIFF____WAVEfmt ________________data____".getBytes(StandardCharsets.US_ASCII);
		int byteRate = SAMPLE_RATE * 2;
		putInt(header, 4, -1);
		putInt(header, 16, 16);
		putShort(header, 20, 1);
		putShort(header, 22, 1);
		putInt(header, 24, SAMPLE_RATE);
		putInt(header, 28, byteRate);
		putShort(header, 32, 2);
		putShort(header, 34, 16);
		putInt(header, 40, -1);
		return header;
	}

	private static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
