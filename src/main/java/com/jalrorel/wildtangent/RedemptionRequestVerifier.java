/*
 * Checks redemption data in two separate steps. verifyNonce parses a JSON payload and compares its
 * integer "Nonce" field with the value fixed at construction. verifySignature checks a Base64
 * SHA1withRSA signature over the raw string against the Base64 public key in GameSettings. Both
 * return false after logging the parse and crypto errors they catch.
 */
package com.jalrorel.wildtangent;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier {
	/**
	 * Expected nonce, set once by the constructor and only read after that.
	 */
	private int _nonce;

	public RedemptionRequestVerifier(int nonce) {
		_nonce = nonce;
	}

	public int getNonce() {
		return _nonce;
	}

	public boolean verifyNonce(String json) {
		JSONObject object = safeParseJson(json);

		if (object == null) {
			return false;
		}

		try {
			// getInt also accepts numeric strings, so {"Nonce":"42"} matches nonce 42; a missing
			// or non-numeric field throws and ends in false.
			return object.getInt("Nonce") == _nonce;
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse JSON: " + json);
		}

		return false;
	}

	public boolean verifySignature(String signedData, String signature) {
		if (signature == null) {
			return false;
		}

		try {
			byte[] decodedKey = Base64.decode(GameSettings.PUBLIC_SIGNATURE_KEY, Base64.DEFAULT);
			// The decoded key bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));

			Signature sig;
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The ASCII bytes of signedData must match exactly what was signed; any change in the
			// string makes verify return false.
			sig.update(signedData.getBytes("ASCII"));

			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (InvalidKeyException e) {
			Log.e(TAG,"Invalid key: " + e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No such algorithm");
		} catch (InvalidKeySpecException e) {
			Log.e(TAG, "Invalid key spec: " + e);
		} catch (SignatureException e) {
			Log.e(TAG, "Signature failure: " + e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported encoding: " + e);
		}

		return false;
	}

	private static JSONObject safeParseJson(String input) {
		try {
			// nextValue can return an array, string or number, so input such as "[1]" is logged
			// and gives null.
			Object rootObject = new JSONTokener(input).nextValue();

			if (rootObject instanceof JSONObject) {
				return (JSONObject) rootObject;
			} else {
				Log.e(TAG, "Failed to parse JSON: " + input);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse JSON: " + input);
		}

		return null;
	}

	private static final String TAG = "RedemptionRequestVerifier";
}
