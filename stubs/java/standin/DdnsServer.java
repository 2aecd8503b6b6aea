/*
 * Stand-in (test support, not app code) for the DDNS service that DDNSHttpQuery asks at
 * http://ddns.example/queryinfo.php?DevID=ID. Runs point ddns.example at 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts and start this server.
 *
 * It listens on 127.0.0.1, port from system property "standin.ddns.port" (default 80), and
 * answers from its own table, system property "standin.ddns.table" (default "stubs/ddns.txt"):
 * one device a line, "ID RemoteIP LocalIP MediaPort ChannelNum", '#' comments and blank lines
 * ignored. The reply is HTTP 200 with Content-Type "text/xml" (no charset) and a body that starts
 * with the UTF-8 byte-order mark (EntityUtils then reads it as the three ISO-8859-1 characters
 * that DDNSHttpQuery.xmlParse skips):
 *   BOM<?xml version="1.0"?><root><result>OK</result><RemoteIP>..</RemoteIP><LocalIP>..</LocalIP>
 *      <MediaPort>..</MediaPort><ChannelNum>..</ChannelNum></root>
 * or, for an unknown or missing DevID, BOM<?xml version="1.0"?><root><result>Error: unknown DevID</result></root>.
 * Other paths get 404.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DdnsServer {

	private static ServerSocket server;
	private static final Map<String, String[]> entries = new LinkedHashMap<>();

	private DdnsServer() {
	}

	/** Starts the server once (later calls do nothing); its thread is a daemon. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		if (entries.isEmpty()) {
			load(System.getProperty("standin.ddns.table", "stubs/ddns.txt"));
		}
		int port = Integer.parseInt(System.getProperty("standin.ddns.port", "80"));
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
			server = s;
		} catch (IOException e) {
			throw new IllegalStateException("standin: DDNS server cannot listen on 127.0.0.1:" + port, e);
		}
		final ServerSocket s = server;
		Thread t = new Thread(() -> serve(s), "standin-ddns");
		t.setDaemon(true);
		t.start();
	}

	/** Replaces the table with the file at path (a missing file gives an empty table). */
	private static void load(String path) {
		entries.clear();
		Path file = Paths.get(path);
		if (!Files.isRegularFile(file)) {
			System.err.println("standin: DDNS table " + file.toAbsolutePath() + " not found; no entries");
			return;
		}
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				addEntry(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException("standin: cannot read " + path, e);
		}
	}

	/** Adds (or replaces) one line "ID RemoteIP LocalIP MediaPort ChannelNum". */
	private static void addEntry(String line) {
		String text = line == null ? "" : line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return;
		}
		String[] f = text.split("\\s+");
		if (f.length != 5) {
			throw new IllegalArgumentException("DDNS line wants 5 columns: " + text);
		}
		entries.put(f[0], f);
	}

	private static void serve(ServerSocket s) {
		while (!s.isClosed()) {
			try (Socket c = s.accept()) {
				c.setSoTimeout(5000);
				handle(c);
			} catch (IOException e) {
				// closed, or a client went away: go on while open
			}
		}
	}

	private static void handle(Socket c) throws IOException {
		String requestLine = readHead(c.getInputStream());
		if (requestLine == null) {
			return;
		}
		String[] parts = requestLine.split(" ");
		String target = parts.length >= 2 ? parts[1] : "";
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		int status;
		byte[] body;
		if (!"/queryinfo.php".equals(path)) {
			status = 404;
			body = "not found\n".getBytes(StandardCharsets.US_ASCII);
		} else {
			status = 200;
			body = answer(param(query, "DevID")).getBytes(StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
				+ "Content-Type: " + (status == 200 ? "text/xml" : "text/plain") + "\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		if (!parts[0].equals("HEAD")) {
			out.write(body);
		}
		OutputStream os = c.getOutputStream();
		os.write(out.toByteArray());
		os.flush();
	}

	private static String answer(String devId) {
		String[] entry;
		synchronized (DdnsServer.class) {
			entry = devId == null ? null : entries.get(devId);
		}
		StringBuilder xml = new StringBuilder("\uFEFF<?xml version=\"1.0\"?><root>");
		if (entry == null) {
			xml.append("<result>Error: unknown DevID</result>");
		} else {
			xml.append("<result>OK</result>")
					.append("<RemoteIP>").append(entry[1]).append("</RemoteIP>")
					.append("<LocalIP>").append(entry[2]).append("</LocalIP>")
					.append("<MediaPort>").append(entry[3]).append("</MediaPort>")
					.append("<ChannelNum>").append(entry[4]).append("</ChannelNum>");
		}
		return xml.append("</root>").toString();
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			if (k.equalsIgnoreCase(name)) {
				return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Reads the request head; returns its first line, or null on an empty request. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		String first = null;
		int b;
		int lineLength = 0;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
				if (first == null) {
					first = text;
				}
				if (lineLength == 0 || text.isEmpty()) {
					return first;
				}
				line.reset();
				lineLength = 0;
			} else if (b != '\r') {
				line.write(b);
				lineLength++;
			}
		}
		return first;
	}
}
