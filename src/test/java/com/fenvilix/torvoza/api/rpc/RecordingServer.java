/*
 * Runs a JDK HttpServer on a free loopback port and sends every path to handle(). handle() stores
 * the raw path, the raw query and the request headers, then replies with the current status and
 * body. Tests set those two fields before a call and read the recorded ones after it.
 */
package com.fenvilix.torvoza.api.rpc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A one-answer HTTP server on the loopback interface: it records the last request and answers
 * every request with the status and body set last.
 */
class RecordingServer implements HttpHandler {

	private final HttpServer server;
	volatile int status = 200;
	volatile String body = "{}";
	volatile String path;
	volatile String rawQuery;
	volatile Headers headers;

	RecordingServer() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		path = exchange.getRequestURI().getRawPath();
		rawQuery = exchange.getRequestURI().getRawQuery();
		headers = exchange.getRequestHeaders();
		// The length is taken from the UTF-8 bytes, so a body with non-ASCII text still gets the
		// right Content-Length.
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
