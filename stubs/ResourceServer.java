/*
 * Stand-in for the two servers that the SDK talks to and that can't be had here: the base-URL
 * lookup (/getsdkassetsurl.php, answered with <uinfo url="..."/>) and the resource host that
 * serves each missing file at that base URL plus the file's URL-encoded name.
 *
 *     java stubs/ResourceServer.java PORT FOLDER [PAUSE_MS]
 *
 * Port 0 takes a free port; the first line printed is the port, then one line for each request.
 * PAUSE_MS pauses between chunks of a file, so that a slow download can be tried.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class ResourceServer {
	static final String FILES = "/files/";
	static final int CHUNK = 1024;

	static Path folder;
	static long pauseMs;

	public static void main(String[] args) throws IOException {
		folder = Path.of(args[1]);
		pauseMs = args.length > 2 ? Long.parseLong(args[2]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/getsdkassetsurl.php", ResourceServer::lookup);
		server.createContext(FILES, ResourceServer::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static void lookup(HttpExchange exchange) throws IOException {
		System.out.println("GET " + exchange.getRequestURI());
		String host = exchange.getRequestHeaders().getFirst("Host");
		byte[] body = ("<uinfo url=\"http://" + host + FILES + "\"/>").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void file(HttpExchange exchange) throws IOException {
		System.out.println("GET " + exchange.getRequestURI());
		String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(FILES.length()),
				StandardCharsets.UTF_8);
		Path file = folder.resolve(name);
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int off = 0; off < data.length; off += CHUNK) {
				if (off > 0 && pauseMs > 0) {
					try {
						Thread.sleep(pauseMs);
					} catch (InterruptedException e) {
						return;
					}
				}
				out.write(data, off, Math.min(CHUNK, data.length - off));
				out.flush();
			}
		}
	}
}
