/*
 * Stand-in for a Philips Hue bridge (a device, not rebuilt): a small HTTP server on 127.0.0.1
 * holding a few lamps in memory.
 */
package stubs.bridge;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class BridgeServer {

	private final HttpServer server;

	private BridgeServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the bridge on a free port of 127.0.0.1. */
	public static BridgeServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return new BridgeServer(server);
	}

	/** The bridge's address as discovery reports it. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** The discovery URL the app's IO_Util.getBridgeIP is pointed at. */
	public String discoveryUrl() {
		return "http://" + address() + "/discovery";
	}

	public void stop() {
		server.stop(0);
	}
}
