/*
 * Wraps triple-DES in CBC mode with PKCS5 padding. The key and IV come from the given strings'
 * bytes. Encrypt returns Base64 produced by Base64Coder, and Decrypt reads Base64 with the Bouncy
 * Castle decoder. Each call builds a fresh Cipher, so calls share no cipher state.
 */
package com.weltatra.PasswordGuardLite;

import biz.source_code.base64Coder.Base64Coder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class Encryption {
	private String key;
	private String IV;

	public Encryption(String theKey, String theIV)
	{
		key=theKey;
		IV=theIV;
	}
	public String  Encrypt(String plainText) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{

		// getBytes and new String use the platform default charset, so a round trip needs the same
		// default charset on both sides.
		byte[] plainBytes = plainText.getBytes();
		byte[] keyBytes = key.getBytes();				
		byte[] ivBytes = IV.getBytes();


		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// cipher.init rejects a key that DESede cannot use and an IV that is not 8 bytes, the DES
		// block size.
		SecretKeySpec mykey = new SecretKeySpec(keyBytes, "DESede");
	    IvParameterSpec ivSpec=new IvParameterSpec(ivBytes);
		
		cipher.init(Cipher.ENCRYPT_MODE, mykey, ivSpec);
		// PKCS5 pads up to a multiple of 8 bytes. A 10-byte plaintext becomes 16 cipher bytes,
		// which encode to 24 Base64 characters.
		byte[] cipherText = cipher.doFinal(plainBytes);
	    String encryptedText = new String(Base64Coder.encode(cipherText));
		return encryptedText;
	}
	
	public String  Decrypt(String encrypString) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] encryptedBytes = Base64.decode(encrypString);
		byte[] keyBytes = key.getBytes();				
		byte[] ivBytes = IV.getBytes();
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		SecretKeySpec mykey = new SecretKeySpec(keyBytes, "DESede");
	    IvParameterSpec ivSpec=new IvParameterSpec(ivBytes);
		cipher.init(Cipher.DECRYPT_MODE, mykey, ivSpec);
		
		// A wrong key or IV, or altered data, usually fails here with BadPaddingException.
		byte[] plainText = cipher.doFinal(encryptedBytes);
	    String decryptedText = new String(plainText);
		return decryptedText;
	}
}
