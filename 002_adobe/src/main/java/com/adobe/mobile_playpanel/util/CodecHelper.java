/*
 * Encrypts and decrypts strings with AES-GCM. The key arrives as Base64 and is hashed with SHA-256
 * into a 256-bit AES key. A message is Base64 of a random 12-byte IV followed by the ciphertext
 * and its 16-byte tag. Both methods return null on any failure.
 */
package com.adobe.mobile_playpanel.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CodecHelper {

	// key
	public static final String KEY_ALGORITHM = "AES";

	// cipher: a fresh 12-byte IV leads each message
	public static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static Key toKey(byte[] key) throws Exception {

		// A key of any length becomes exactly 32 bytes, so AES-256 is always used.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), KEY_ALGORITHM);
	}

	public static String encrypt(String data, String key) {
		try {
			Key k = toKey(Base64.decode(key, Base64.DEFAULT));
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
			// Both encrypt and decrypt convert text with the platform default charset, so the two
			// ends must share it.
			byte[] sealed = cipher.doFinal(data.getBytes());
			return Base64.encodeToString(
					ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array(),Base64.DEFAULT);
		} catch (Exception e) {
			PanelLog.printStackTrace(e);
		}
		return null;
	}

	public static String decrypt(String data, String key) {
		if(data!=null && key!=null){
			try {
				Key k = toKey(Base64.decode(key, Base64.DEFAULT));
				byte[] raw = Base64.decode(data, Base64.DEFAULT);
				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
				// The IV is read from the first 12 bytes. Input shorter than that, or a failed tag
				// check, throws, and the catch turns it into null.
				cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, raw, 0, IV_LENGTH));
				return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH));
			} catch (Exception e) {
				PanelLog.printStackTrace(e);
			}
		}
		return null;
	}
}
