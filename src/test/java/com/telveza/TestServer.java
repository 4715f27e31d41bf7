/*
 * A test helper: an HTTP server on the loopback address that serves the byte arrays in files by
 * path and logs every requested URI. It also makes PNGs and offers a wait loop that drives
 * Robolectric's main looper while background threads finish.
 */
package com.telveza;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The tests' loopback HTTP server on a free port, serving {@link #files} and recording requests. */
public class TestServer {
	/**
	 * Concurrent collections, because the server's handler thread and the test thread both read
	 * and write them.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and url reads the real one back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The full URI, query included, goes into the log, but the file lookup uses only the
			// path.
			requests.add(exchange.getRequestURI().toString());
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells the server that no body follows, so a missing file gives a bare
			// 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new RGB image is all black, which still makes a valid PNG of the requested size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Runs the main looper, its clock included, until the condition holds or ten seconds pass. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper for 50 ms, so posted callbacks such as Volley
		// deliveries run, then sleeps 50 ms so worker threads can progress; 200 rounds cap the
		// wait near ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
