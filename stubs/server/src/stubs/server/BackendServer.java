/*
 * Stand-in for the app's backend (which can't be had here): a small HTTP server on 127.0.0.1 that
 * answers the requests the app sends, from the data files beside it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class BackendServer {

	private final HttpServer server;

	private BackendServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on a free port of 127.0.0.1. */
	public static BackendServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return new BackendServer(server);
	}

	/** The base URL the app's Const.getServiceURL() is pointed at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
	}

	public void stop() {
		server.stop(0);
	}
}
