/*
 * Pairs a key with an algorithm name, both set once in the constructor, for symmetric round trips.
 * encrypt turns text into cipher bytes and then into Base64, and decrypt undoes both steps with
 * the same key.
 */
package com.almero.app.skyapplike.pushagent.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts text with a secret key in the given algorithm. The ciphertext is Base64
 * text, so it never holds the ':' that the push protocol splits on.
 */
public class CryptoUtil {
	private SecretKey key;
	private String algorithm;

	public CryptoUtil(SecretKey key, String algorithm) {
		this.key = key;
		this.algorithm = algorithm;
	}

	public String encrypt(String plain) throws GeneralSecurityException {
		// Each call builds its own Cipher, so encrypt and decrypt calls share no cipher state.
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encode(cipher.doFinal(plain.getBytes()));
	}

	public String decrypt(String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(encrypted)));
	}
}
