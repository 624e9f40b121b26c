package com.weltatra.PasswordGuardLite;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Encrypts text with a master key as one line of Base64 (AES-GCM: a random nonce followed by the
 * cipher text). The key is upper-cased first, so keys match whatever their case; decrypting with
 * any other key throws because the authentication tag does not match.
 */
public class SimpleEncryption {
	private static final int NONCE_LENGTH = 12;

	public static String encrypt(String key, String clearText) throws Exception {
		byte[] nonce = new byte[NONCE_LENGTH];
		new SecureRandom().nextBytes(nonce);
		byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(clearText.getBytes("UTF-8"));
		byte[] result = new byte[nonce.length + cipherText.length];
		System.arraycopy(nonce, 0, result, 0, nonce.length);
		System.arraycopy(cipherText, 0, result, nonce.length, cipherText.length);
		return Base64.toBase64String(result);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		byte[] data = Base64.decode(cipherText.trim());
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, NONCE_LENGTH));
		return new String(cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH), "UTF-8");
	}

	private static Cipher cipher(int mode, String key, byte[] nonce) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toUpperCase().getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}
}
