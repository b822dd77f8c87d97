/*
 * Stand-in for the remote host over HTTP (not part of the library): a server on the loopback
 * address that answers each POST with its body upper-cased.
 */
package remotehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpperCaseHttpServer {
	private HttpServer server;

	/**
	 * @param port the port to listen on, 0 for a free one
	 */
	public UpperCaseHttpServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream is = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				byte[] reply = new String(body.toByteArray()).toUpperCase().getBytes();
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream os = exchange.getResponseBody();
				os.write(reply);
				os.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
