/*
 * Two independent static helpers with no shared state: one fetches a URL's body over HTTP, the
 * other hex-encodes the MD5 hash of a string. httpRequest returns bytes only after a 200 response
 * and turns any exception into a null result. MD5 yields a 32-character lowercase hex string, or
 * an empty string if the digest algorithm is unavailable.
 */
package com.jalrorel.sdk.google;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {
	/**
	 * Sends http request.
	 * @param uri target uri
	 * @return answer data. If answer code is not 200 returns null
	 */
	static final byte[] httpRequest(String uri) {
		byte[] answer = null;
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) (new URL(uri)).openConnection();
			if (connection != null) {
				connection.setUseCaches(false);

				// getResponseCode sends the request; no headers are set before it, so defaults
				// apply.
				int rc = connection.getResponseCode();
				System.out.println("G_P U.hR RC="+rc);
				if (rc == HttpURLConnection.HTTP_OK) {
					DataInputStream iStream = new DataInputStream(connection.getInputStream());
					int c_len = connection.getContentLength();
					System.out.println("...G_P U.hR c-len="+c_len);

					// content len is unknown
					if (c_len < 0) {
						// Without a Content-Length header, the body is copied byte by byte until
						// read returns -1.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream oStream = new DataOutputStream(baos);

						int databyte;
						while ((databyte = iStream.read()) >= 0) {
							oStream.write(databyte);
						}
						answer = baos.toByteArray();
					}
					if (c_len >= 0) {
						answer = new byte[c_len];
						// readFully blocks until exactly c_len bytes arrive; a length of 0 gives
						// an empty array.
						iStream.readFully(answer);
					}
				}
				else {
					System.out.println("...G_P U.hR RC err!");
				}
			}
		} catch (Exception e) {
			System.out.println("...G_P U.hR exc="+e);
			e.printStackTrace();
		}
		finally {
			// Runs on every path, including when the response code or a read fails after the
			// connection opened.
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return answer;
	}

	static final String MD5(String s) {
		try {
			// Create MD5 Hash
			byte MD5[] = {(byte) 'M', (byte) 'D', (byte) '5'};
			MessageDigest digest = MessageDigest.getInstance(new String(MD5));
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on platforms with different defaults.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				// Masking with 0xFF turns a byte such as -1 into 255, so toHexString gives "ff"
				// rather than "ffffffff"; the loop pads a single digit like "a" to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while ( h.length()<2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
