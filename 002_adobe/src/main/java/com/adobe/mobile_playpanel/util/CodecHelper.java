package com.adobe.mobile_playpanel.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CodecHelper {

	// key
	public static final String KEY_ALGORITHM = "DES";

	// cipher
	public static final String CIPHER_ALGORITHM = "DES/ECB/PKCS5Padding";

	private static Key toKey(byte[] key) throws Exception {

		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory
				.getInstance(KEY_ALGORITHM);
		SecretKey secretKey = keyFactory.generateSecret(dks);

		return secretKey;
	}

	public static String encrypt(String data, String key) {
		try {
			Key k = toKey(Base64.decode(key, Base64.DEFAULT));
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, k);
			return Base64.encodeToString(
					cipher.doFinal(data.getBytes()),Base64.DEFAULT);
		} catch (Exception e) {
			PanelLog.printStackTrace(e);
		}
		return null;
	}

	public static String decrypt(String data, String key) {
		if(data!=null && key!=null){
			try {
				Key k = toKey(Base64.decode(key, Base64.DEFAULT));
				Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, k);
				return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)));
			} catch (Exception e) {
				PanelLog.printStackTrace(e);
			}
		}
		return null;
	}
}
