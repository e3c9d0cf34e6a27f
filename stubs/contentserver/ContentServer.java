/*
 * Stands in for the app's content and push servers: a small HTTP server on 127.0.0.1 that serves
 * the files of one folder and keeps the push tokens in a file of that folder.
 *
 * Folder layout (stubs/content): map/version.json (map and shops version feed) and
 * map/shops_<version>.zip (the map archive); home/version.json, home/images.json, home/img/*.png
 * (home images); news/version.json, news/news.json, news/img/*.png (news); shops/version.json,
 * shops/shops.json (shops list); photos/<nid>.jpg (shop photos); advert/index.html (advert page);
 * push/tokens.txt (registered push tokens, one a line).
 *
 * Calls: GET or HEAD /<path> gives the file <folder>/<path> with its Content-Length, or 404 with a
 * short body. POST /push/devices with the form body token=<id>&type=android appends the token to
 * push/tokens.txt (200). DELETE /push/devices/<token> removes that line (200, or 404 if unknown).
 *
 * Run: java contentserver.ContentServer [port] [folder], or with the system properties
 * contentserver.port and contentserver.folder; defaults 18080 and stubs/content.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ContentServer implements HttpHandler {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String DEVICES = "/push/devices";

	private final File folder;
	private final File tokens;

	private ContentServer(File folder) {
		this.folder = folder;
		this.tokens = new File(folder, "push/tokens.txt");
	}

	/** Starts a server on 127.0.0.1:port serving folder; the caller stops it. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ContentServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0]
				: System.getProperty("contentserver.port", "18080"));
		File folder = new File(args.length > 1 ? args[1]
				: System.getProperty("contentserver.folder", "stubs/content"));
		start(port, folder);
		System.out.println("Serving " + folder.getAbsolutePath() + " on http://localhost:" + port + "/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			if (method.equals("GET") || method.equals("HEAD")) {
				sendFile(ex, path, method.equals("HEAD"));
			} else if (method.equals("POST") && path.equals(DEVICES)) {
				String token = formValue(new String(readAll(ex.getRequestBody()), UTF8), "token");
				if (token == null || token.isEmpty() || token.contains("\n")) {
					send(ex, 400, "missing token\n");
				} else {
					addToken(token);
					send(ex, 200, "registered\n");
				}
			} else if (method.equals("DELETE") && path.startsWith(DEVICES + "/")) {
				boolean found = removeToken(path.substring(DEVICES.length() + 1));
				send(ex, found ? 200 : 404, found ? "unregistered\n" : "unknown token\n");
			} else {
				send(ex, 405, "method not allowed\n");
			}
		} finally {
			ex.close();
		}
	}

	private void sendFile(HttpExchange ex, String path, boolean head) throws IOException {
		File file = new File(folder, path);
		String base = folder.getCanonicalPath() + File.separator;
		if (!file.isFile() || !file.getCanonicalPath().startsWith(base)) {
			send(ex, 404, "not found: " + path + "\n");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (file.getName().endsWith(".json")) type = "application/json";
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		long length = file.length();
		if (head) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		// A length of 0 would mean "chunked" to HttpServer; -1 sends an empty body.
		ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String formValue(String form, String name) throws IOException {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	private synchronized void addToken(String token) throws IOException {
		tokens.getParentFile().mkdirs();
		Files.write(tokens.toPath(), (token + "\n").getBytes(UTF8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private synchronized boolean removeToken(String token) throws IOException {
		if (!tokens.isFile()) return false;
		List<String> kept = new ArrayList<String>();
		boolean found = false;
		for (String line : Files.readAllLines(tokens.toPath(), UTF8)) {
			if (line.equals(token)) found = true;
			else kept.add(line);
		}
		if (found) Files.write(tokens.toPath(), kept, UTF8);
		return found;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
