package com.sellelia.iab.lib.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * One POST request to the billing server
 */
public class HTTP_Request {

	/* code of a request that failed before the server answered */
	public static final String CONNECTION_ERROR = "600";

	private String _url;
	private volatile HttpURLConnection _connection;

	public HTTP_Request(String url) {
		_url = url;
	}

	/**
	 * Posts to the URL (its parameters in the query) and returns the answer's body
	 * @return answer body
	 * @throws IABException with code CONNECTION_ERROR if the request fails or is aborted
	 */
	public String postMessage() throws IABException {
		try {
			_connection = (HttpURLConnection) new URL(_url).openConnection();
			_connection.setRequestMethod("POST");
			_connection.setDoOutput(true);
			_connection.getOutputStream().close();
			InputStream in = _connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			throw new IABException(CONNECTION_ERROR, "connection error: " + e);
		} finally {
			abort(); // the answer is read: the connection is freed
		}
	}

	/**
	 * Stops the running request
	 */
	public void abort() {
		HttpURLConnection connection = _connection;
		if (connection != null) {
			connection.disconnect();
		}
	}
}
