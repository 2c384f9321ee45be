package com.jalrorel.sdk.amazon;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {

	/**
	 * Executes a HTTP request of the URL given in the parameter and returns the
	 * result in a byte array
	 * 
	 * @param urlS
	 *            HTTP URL to be executed
	 * @return HTTP request result
	 */
	static final byte[] httpRequest(final String urlS) {
		byte[] result = null;
		HttpURLConnection con = null;

		try {
			con = (HttpURLConnection) (new URL(urlS)).openConnection();
			// Caches are bypassed so each request reaches the server.
			con.setUseCaches(false);

			int rc = con.getResponseCode();
			System.out.println("AmIap_ U.hR RC=" + rc);

			// Only status 200 yields data; other codes and caught exceptions return null.
			if (rc == 200) {
				DataInputStream dis = new DataInputStream(con.getInputStream());

				int cl = con.getContentLength();
				System.out.println("...AmIap_ U.hR c-len=" + cl);

				// getContentLength returns -1 when the length header is absent or unparseable.
				if (cl < 0) {
					// read until EOF
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(buf);

					int bi;
					while ((bi = dis.read()) >= 0)
						dos.write(bi);

					result = buf.toByteArray();
				}
				if (cl >= 0) {
					// read by the specified length
					result = new byte[cl];
					dis.readFully(result);
				}
			} else
				System.out.println("...AmIap_ U.hR RC err!");

		} catch (Exception e) {
			System.out.println("...AmIap_ U.hR exc=" + e);
			e.printStackTrace();
		} finally {
			if (con != null)
				try {
					con.disconnect();
				} catch (Throwable g1) {
					g1.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Calculates the md5 hash of the string given in the first parameter
	 * 
	 * @param str
	 *            string to be md5
	 * @return md5 hash
	 */
	static final String MD5(final String str) {
		try {
			byte[] TEMP = { 77, 68, 53 };
			MessageDigest algorithm = MessageDigest
					.getInstance(/* "MD5" */new String(TEMP));
			// getBytes uses the default charset, which affects the hash of non-ASCII input.
			algorithm.update(str.getBytes());
			byte[] digest = algorithm.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// The mask keeps negative bytes from sign-extending: byte -1 gives "ff", and byte
				// 10 gives "a", padded to "0a".
				String hex = Integer.toHexString(0xFF & digest[i]);
				if (hex.length() == 1)
					// pad single hex digits to two characters
					hex = "0" + hex;
				hexString.append(hex);
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An unavailable algorithm returns an empty string, not null.
			return "";
		}
	}
}
