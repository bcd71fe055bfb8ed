/*
 * Each call() opens a new connection, writes the whole body and reads the full reply as UTF-8. The
 * finally block disconnects whether that succeeds or throws.
 */
package com.zentera.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * POSTs the bytes as application/json to the url and returns the reply's body.
 */
public class AsyncPost implements Callable<String> {
	private final byte[] body;
	private final String url;

	public AsyncPost(byte[] body, String url) {
		this.body = body;
		this.url = url;
	}

	@Override
	public String call() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			// HttpURLConnection throws an IOException here for a status of 400 or above, so an
			// error reply leaves call() as an exception rather than as a body.
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
