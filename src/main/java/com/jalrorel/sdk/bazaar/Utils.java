/*
 * Holds two static helpers: a blocking HTTP request that returns the whole response body as bytes,
 * and an MD5 hex digest of a string. Both catch their own failures, so callers check for a null
 * body or an empty digest instead of handling exceptions.
 */
package com.jalrorel.sdk.bazaar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Utils {

    /**
     * Do (well...) synchronous HTTP request
     *
     * @param httpUrl  address to request
     * @return         response body, or null on failure
     */
    static final byte[] httpRequest(String httpUrl) {
        byte[] result = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);

            // response
            int rc = connection.getResponseCode();
            System.out
                    .println("G_P U.hR RC=" + rc);
            // Only a 200 response is read; any other code leaves the result null.
            if (rc == HttpURLConnection.HTTP_OK) {
                // read response
                DataInputStream dis = new DataInputStream(connection.getInputStream());
                int len = connection.getContentLength();
                System.out.println("...G_P U.hR c-len=" + len);

                // getContentLength returns -1 when the length is unknown, so the body is copied
                // byte by byte until end of stream.
                if (len < 0) {
                    ByteArrayOutputStream bas = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bas);
                    int ib;
                    while (-1 != (ib = dis.read())) {
                        dos.write(ib);
                    }
                    result = bas.toByteArray();

                } else if (len >= 0) {
                    // With a known length the buffer is sized exactly and readFully blocks until
                    // that many bytes arrive.
                    result = new byte[len];
                    dis.readFully(result);
                }

            } else {
                System.out.println("...G_P U.hR RC err!");
            }

        } catch (Exception e) {
            System.out.println("...G_P U.hR exc=" + e);
            e.printStackTrace();
            // ignored. eat exceptions

        } finally {
            // Disconnecting in finally releases the connection on success and on failure alike.
            if (null != connection) {
                try {
                    connection.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // MD5 sum generation

    static final String MD5(String message) {
        try {
            byte[] bytes = new byte[]{'M', 'D', '5'};
            MessageDigest md = MessageDigest.getInstance(new String(bytes));
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update(message.getBytes());
            byte[] sum = md.digest();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < sum.length; ++i) {
                // Masking with 0xFF treats the byte as unsigned and the loop pads to two digits,
                // so 0x0A becomes "0a" and the 16-byte digest gives 32 characters.
                String hex = Integer.toHexString(sum[i] & 0xFF);
                while (hex.length() < 2) hex = "0" + hex;
                result.append(hex);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
}
