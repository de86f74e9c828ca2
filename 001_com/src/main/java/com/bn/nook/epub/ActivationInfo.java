/*
 * Loads an activation XML file into a DOM alongside a device fingerprint, then uses both to unlock
 * a License's content key. decryptEncryptionKey picks the first passHashList whose operatorURL
 * matches the license and walks its passHash entries. Each entry is Base64-decoded, split into IV
 * and ciphertext, and AES-CBC decrypted with a key taken from SHA-1 over the fingerprint and a
 * fixed secret. The result is then offered to License.decryptKeyBytesWithPasshash until one is
 * accepted. Every failure ends in false or null rather than an exception.
 */
package com.bn.nook.epub;

import com.adobe.adept.client.Base64Util;
import com.adobe.adept.client.XMLUtil;
import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivationInfo {
    // Placeholder: the real pass hash secret is not included here.
    private final byte[] PASSHASHSECRET = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Hashed before the secret; the first 16 digest bytes become the AES key, so a different
     * fingerprint gives a different key for every pass hash.
     */
    protected byte[] activationFingerprint;
    /**
     * decryptEncryptionKey returns false when this is null.
     */
    protected Document activationInfoDOM;

    /**
     * Returns null, rather than throwing, when the file cannot be opened (logged as a warning) or
     * parsing throws (logged at debug level). The fingerprint is stored as given, without checks.
     */
    public static ActivationInfo createActivationInfo(byte[] fp, String path) {
        File fActivationInfo = new File(path);

        FileInputStream fisActivationInfo;
        try {
            fisActivationInfo = new FileInputStream(fActivationInfo);
        } catch (FileNotFoundException e1) {
            Log.w("ActivationInfo", path + " not found. " + e1.getMessage());
            return null;
        }
        Document activationInfoDOM_ = null;
        try {
            activationInfoDOM_ = XMLUtil.parseXML(fisActivationInfo);
        } catch (Exception e) {
            Log.d("ActivationInfo", "Exception parsing " + path + ". "
                    + e.getMessage());
            return null;
        } finally {
            // Runs on both the success and the parse-failure paths, so the stream is released
            // either way; a failed close is ignored.
            try {
                fisActivationInfo.close();
            } catch (IOException e) {
            }
        }

        return new ActivationInfo(fp, activationInfoDOM_);
    }

     /**
      * Licenses that carry a user are refused at once. Only the first passHashList with a matching
      * operatorURL is tried: if none of its hashes work, later lists are never consulted.
      */
     public boolean decryptEncryptionKey(License license) {
             if (license.getUser() != null) {
                 return(false);
             }
     
             if (activationInfoDOM != null) {
                     Element root = activationInfoDOM.getDocumentElement();
                     NodeList passHashLists = root.getElementsByTagNameNS("http://ns.adobe.com/adept", "passHashList");
                     int len = passHashLists.getLength();
                     if (len <= 0) {
                             return(false);
                     }
                     Element passHashList;
                     for (int i = 0; i < len; i++) {
                             passHashList = (Element) passHashLists.item(i);
                             if (isValidPassHashListForLicense(passHashList, license)) {
                                     return(decryptLicenseWithPassHashList(license, passHashList));
                             }
                     }
             }
             return(false);
     }

    /**
     * The comparison is exact and case-sensitive; a list without an operatorURL element never
     * matches.
     */
    protected boolean isValidPassHashListForLicense(Element passHashList, License license) {
            String operatorURL = XMLUtil.extractAdeptElementText(passHashList, "operatorURL");
            if (operatorURL == null) {
                    return(false);
            }
            return(operatorURL.equals(license.getOperatorURL()));
    }

    /**
     * Example: SHA-1 yields 20 bytes, and bytes 0–15 form the AES key. The decoded input must be
     * 48 bytes: bytes 0–15 are the IV and bytes 16–47 are two cipher blocks, which unpad to 16–31
     * plaintext bytes. Any cipher exception, such as bad padding from a wrong key, is swallowed
     * and null is returned.
     */
    protected byte[] decryptPassHash(String passHashStr) {
            byte[] passHash = null;
            byte[] key, iv, emailPassHash;
            try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(activationFingerprint);
                    emailPassHash = md.digest(PASSHASHSECRET);
            } catch(NoSuchAlgorithmException nsae) {
                    return(passHash);
            }
            // A SHA-1 digest is always 20 bytes, so this branch always copies the first 16 bytes.
            if ((emailPassHash != null) && (emailPassHash.length >= 16)) {
                    key = new byte[16];
                    for (int i = 0; i < 16; i++) {
                            key[i] = emailPassHash[i];
                    }
            } else {
                    return(passHash);
            }
    
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
    
            byte[] ivUnencryptedPassHashCombo = Base64Util.decode(passHashStr);
            // A null decode result, or any length other than 48, is rejected with null.
            if ((ivUnencryptedPassHashCombo == null) || (ivUnencryptedPassHashCombo.length != 48)) {
                    return(passHash);
            }
            iv = new byte[16];
            for (int i = 0; i < 16; i++) {
                    iv[i] = ivUnencryptedPassHashCombo[i];
            }
            IvParameterSpec ivps = new IvParameterSpec(iv);
    
            byte[] unencryptedPassHash = new byte[32];
            for (int i = 0; i < 32; i++) {
                    unencryptedPassHash[i] = ivUnencryptedPassHashCombo[i+16];
            }
            try {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, skey, ivps);
                    passHash = aes.doFinal(unencryptedPassHash);
            } catch (NoSuchAlgorithmException nsae) {
            } catch (NoSuchPaddingException e) {
            } catch (InvalidKeyException e) {
            } catch (InvalidAlgorithmParameterException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (BadPaddingException e) {
            }
            return(passHash);
    }

    /**
     * Entries are tried in document order, and the first one the license accepts ends the loop. A
     * null decryption simply moves on to the next entry.
     */
    protected boolean decryptLicenseWithPassHashList(License license, Element passHashList)
    {
            NodeList passHashes = passHashList.getElementsByTagNameNS("http://ns.adobe.com/adept", "passHash");
            int len = passHashes.getLength();
            if (len == 0) {
                    return(false);
            }
            for (int i = 0; i < len; i++) {
                    Element e = (Element) passHashes.item(i);
                    String enPassHash = e.getTextContent();
                    byte[] passHash = decryptPassHash(enPassHash);
                    if ((passHash != null) && (license.decryptKeyBytesWithPasshash(passHash))) {
                            return(true);
                    }
            }
            return(false);
    }

    protected ActivationInfo(byte[] fp, Document aDOM)
    {
            activationFingerprint = fp;
            activationInfoDOM = aDOM;
    }
}
