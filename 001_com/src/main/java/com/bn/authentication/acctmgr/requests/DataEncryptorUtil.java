/*
 * Encrypts strings with AES under a 16-byte key taken from a Base64 key hash and returns the
 * ciphertext as Base64 text. encryptSerialModelAndRandom joins serial, model and a fresh random
 * number, passes them to encryptData, and returns the ciphertext together with that number.
 * encryptData derives the key with makeKey and encrypts with doEncrypt. Key and cipher failures
 * are logged and reported as null rather than thrown.
 */
package com.bn.authentication.acctmgr.requests;

import android.util.Base64;

import com.bn.nook.cloud.iface.Log;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DataEncryptorUtil {

    public static Result encryptSerialModelAndRandom(final String serialNumber, final String model, final String privateKeyHash) {
        SecureRandom random = new SecureRandom();
        // Any int can come out, negative included, so a plaintext looks like "SN1|M2|-123". The
        // same number goes back in Result so the caller can send it with the ciphertext.
        int randomNumber = random.nextInt();

        String stringToEncrypt = serialNumber + "|" + model + "|" + Integer.toString(randomNumber);

        String encryption = encryptData(stringToEncrypt, privateKeyHash);
        if (null != encryption) {
            return new Result(encryption, randomNumber);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the key hash decodes to fewer than 16 bytes or when encryption fails. The
     * data is turned into bytes with the platform default charset.
     */
    public static String encryptData(final String data, final String privateKeyHash) {
        byte[] key = makeKey(privateKeyHash);

        String encryption = null;
        if (null != key) {
            encryption = doEncrypt(data.getBytes(), key);
        }
        return encryption;
    }

    /**
     * Uses only the first 16 decoded bytes, an AES-128 key. For example, a hash decoding to 32
     * bytes keeps bytes 0 to 15 and drops the rest.
     */
    private static byte[] makeKey(final String privateKeyHash) {
        final byte[] base64Bytes = Base64.decode(privateKeyHash.getBytes(), Base64.DEFAULT);
        if (16 > base64Bytes.length) {
            Log.e("Nook", "Invalid private key");
            return null;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64Bytes);
        byte[] key = new byte[16];
        // After the length check the stream holds at least 16 bytes, so this single read fills the
        // whole key.
        byteArrayInputStream.read(key, 0, 16);

        return key;
    }

    private static String doEncrypt(final byte[] stringToEncrypt, final byte[] key) {
        String encryption = null;

        try {
            // The transformation names only the algorithm, so mode and padding are the provider's
            // defaults.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            byte[] encryptedBytes = cipher.doFinal(stringToEncrypt);
            // Base64.DEFAULT output includes line breaks, and they stay in the returned string.
            String base64String = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            encryption = new String(base64String);
        } catch (NoSuchAlgorithmException cryptoEx) {
            Log.e("Nook", "NoSuchAlgorithmException", cryptoEx);
        } catch (InvalidKeyException cryptoEx) {
            Log.e("Nook", "InvalidKeyException", cryptoEx);
        } catch (IllegalBlockSizeException cryptoEx) {
            Log.e("Nook", "IllegalBlockSizeException", cryptoEx);
        } catch (NoSuchPaddingException cryptoEx) {
            Log.e("Nook", "NoSuchPaddingException", cryptoEx);
        } catch (BadPaddingException cryptoEx) {
            Log.e("Nook", "BadPaddingException", cryptoEx);
        }

        return encryption;
    }

    /**
     * Pairs the Base64 ciphertext with the random number embedded in its plaintext.
     */
    public static class Result {
        private String mEncryption;
        private int mRandomNumber;

        public Result(String encryption, int randomNumber) {
            mEncryption = encryption;
            mRandomNumber = randomNumber;
        }

        public String getEncryption() {
            return mEncryption;
        }

        public int getRandomNumber() {
            return mRandomNumber;
        }
    }
}
