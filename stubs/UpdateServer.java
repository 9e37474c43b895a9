/*
 * Stand-in for the app's update server, which can't be had. Start it with
 *   java stubs/UpdateServer.java <folder> [port]
 * GET /update?date=D[&society=N] lists the files of <folder> (or <folder>/N) modified after D
 * (epoch milliseconds; all files when D is empty) as <files><file size="BYTES">URL</file>...</files>;
 * GET /files/PATH returns <folder>/PATH, 404 when it is not there.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update", exchange -> {
			String date = "", dir = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("date")) date = kv[1];
				if (kv.length == 2 && kv[0].equals("society")) dir = kv[1] + "/";
			}
			long after = date.isEmpty() ? Long.MIN_VALUE : Long.parseLong(date);
			File[] files = new File(folder, dir).listFiles(File::isFile);
			StringBuilder xml = new StringBuilder("<files>");
			if (files != null) {
				Arrays.sort(files);
				for (File f : files) {
					if (f.lastModified() > after) {
						xml.append("<file size=\"").append(f.length()).append("\">http://")
								.append(exchange.getRequestHeaders().getFirst("Host"))
								.append("/files/").append(dir).append(f.getName()).append("</file>");
					}
				}
			}
			send(exchange, 200, xml.append("</files>").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> {
			File f = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
			send(exchange, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
		start(new File(args[0]), port);
		System.out.println("Update server on http://127.0.0.1:" + port + "/update serving " + args[0]);
	}
}
