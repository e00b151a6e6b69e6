/*
 * Stand-in for the web host of EvsaLiaIntent.EVSALIA_WEB_URL, which can't be had here: an HTTP server on
 * 127.0.0.1 that serves the files of one folder by the request's path (Content-Length set, 404 for a file
 * it lacks). Point the fixed URL at it with the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort.
 * Alone: java stubs/WebHost.java FOLDER PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class WebHost
{
	/** Starts serving the given folder on the given port (0 for any free one); the server's port is getAddress().getPort(). */
	public static HttpServer start(final File folder, final int port) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			final File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			}
			else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(final String[] args) throws IOException
	{
		final HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
