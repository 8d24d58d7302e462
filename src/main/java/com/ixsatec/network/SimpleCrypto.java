package com.ixsatec.network;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-keyed encryption of short texts such as the device id: AES with a key taken from the
 * SHA-256 of the password, the result given as upper-case hex.
 */
public class SimpleCrypto {
	public static String encrypt(String password, String clear) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(clear.getBytes("UTF-8")))
			hex.append(String.format("%02X", b & 0xff));
		return hex.toString();
	}
}
