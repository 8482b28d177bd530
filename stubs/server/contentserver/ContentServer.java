package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the app's content server, which cannot be had here. It serves the files under a
 * folder by request path, with a Content-Length, and answers "FOLDER.zip" with that folder zipped
 * when no such file exists; anything else is 404. "Range: bytes=N-" gets the rest from byte N, so
 * that downloads resume. It stands on loopback, and the app reaches it as java.net's HTTP proxy,
 * so the app's URLs stay as they are.
 */
public class ContentServer {

	private final File root;
	private final HttpServer server;

	public ContentServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Sends the app's plain HTTP requests through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = read(exchange.getRequestURI().getPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
		if (body == null || from > 0 && from >= body.length) {
			exchange.sendResponseHeaders(body == null ? 404 : 416, -1);
		} else {
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			OutputStream out = exchange.getResponseBody();
			out.write(body, from, body.length - from);
		}
		exchange.close();
	}

	private byte[] read(String path) throws IOException {
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.toPath())) {
			return null;
		}
		if (file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		File folder = new File(file.getPath().replaceAll("\\.zip$", ""));
		if (path.endsWith(".zip") && folder.isDirectory()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			add(zip, folder, "");
			zip.close();
			return bytes.toByteArray();
		}
		return null;
	}

	/** Adds the folder's files in name order with one fixed time, so every zip of it is the same. */
	private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				add(zip, file, prefix + file.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(prefix + file.getName());
				entry.setTime(0);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}
}
