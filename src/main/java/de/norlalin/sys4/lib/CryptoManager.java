/*
 * Hashes a PIN with SHA-256 over its UTF-8 bytes and writes the 32-byte digest as 64 lower-case
 * hex characters; a null PIN is treated as empty.
 */
package de.norlalin.sys4.lib;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of a PIN for storage and transfer: SHA-256 of the PIN (UTF-8), as lower-case hex.
 */
public class CryptoManager {

	private final String pin;

	public CryptoManager(String pin) {
		this.pin = pin == null ? "" : pin;
	}

	public String getEncrypted() {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// The mask gives the unsigned value, so byte -1 becomes 255 and prints as ff, and
				// %02x pads a value of 10 to 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
