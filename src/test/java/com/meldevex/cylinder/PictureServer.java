/*
 * Serves one PNG to any path, so tests can fetch a banner picture of a known size from the local
 * machine. The PNG is encoded once as an all-black picture.
 */
package com.meldevex.cylinder;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** An HTTP server on 127.0.0.1 that answers every request with a width x height PNG. */
final class PictureServer {
	static HttpServer start(int width, int height) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which callers read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}
}
