package httpfileserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the HttpFileServer web application that HttpUtil posts to, which can't be had here.
 * JDK only, on 127.0.0.1. UpMainServlet and UpConfigServlet store each file part of a multipart body
 * under main/ and config/ of the given folder, by the part's file name; DeskServlet appends its four
 * form fields as one line to desk.txt there. Each answers 200; any other path answers 404.
 */
public class HttpFileServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, 404));
		server.createContext("/HttpFileServer/UpMainServlet", exchange -> store(exchange, new File(folder, "main")));
		server.createContext("/HttpFileServer/UpConfigServlet", exchange -> store(exchange, new File(folder, "config")));
		server.createContext("/HttpFileServer/DeskServlet", exchange -> desk(exchange, new File(folder, "desk.txt")));
		server.start();
		return server;
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status) throws IOException {
		body(exchange);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static void store(HttpExchange exchange, File dir) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes("ISO-8859-1");
		byte[] body = body(exchange);
		dir.mkdirs();
		// Each part: boundary, CRLF, headers, a blank line, the data, CRLF; "--" after the last boundary.
		for (int at = indexOf(body, boundary, 0); at >= 0 && body[at + boundary.length] != '-';) {
			int data = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), at) + 4;
			String headers = new String(body, at, data - at, "UTF-8");
			int next = indexOf(body, boundary, data);
			int name = headers.indexOf("filename=\"");
			if (name >= 0) {
				String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
				try (FileOutputStream out = new FileOutputStream(new File(dir, new File(fileName).getName()))) {
					out.write(body, data, next - 2 - data);
				}
			}
			at = next;
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static void desk(HttpExchange exchange, File file) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : new String(body(exchange), "UTF-8").split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			out.write(fields.get("dateStr") + " " + fields.get("usedHD") + " " + fields.get("totalHD") + " " + fields.get("server") + "\n");
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		for (int i = from; i <= data.length - part.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}
}
