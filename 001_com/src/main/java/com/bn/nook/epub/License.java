package com.bn.nook.epub;

import com.adobe.adept.client.Base64Util;
import com.adobe.adept.client.XMLUtil;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AdobeAdept (ACS Server) user license.
 */

public class License {
    private static final String TAG = "License";
    /**
     * getter to the user string
     * @return user string
     */
    public String getUser() {
        return userID;
    }

    /**
     * getter to the operator URL.  ACS Server URL.
     * @return operator URL string.  ACS Server.
     */
    public String getOperatorURL() {
        return operator;
    }

    /**
     * getter to the AdobeAdept provided AES Key
     * @return the data. null if not decrypted.
     */
    public byte[] getDecryptedKeyBytes() {
        return decryptedKeyBytes;
    }

    /**
     * function to query if the AES key is ready to go.
     * @return true if the AES key is ready.
     */
    public boolean decryptedKeyBytesReady() {
        return decryptedKeyBytes != null;
    }

    /**
     * Function to AES decrypt the Key from the user password.  Only needed if we have
     * a ACS DRM encrypted ePub.
     * @param passHash the password hash from the Passhash Helper.
     * @return True if successful
     */
    public boolean decryptKeyBytesWithPasshash(byte[] passHash) {
        boolean success = false;

        // Checks run in this order, and the first failing one is logged. decryptedKeyBytes is left
        // untouched unless decryption fully succeeds, so a key from an earlier success is kept.
        if (userID != null) {
            leaveLogAndBreadcrumb("decryptKeyBytesWithPasshash: null userID");
        }
        else if (!canView) {
            // The content key is only released when the license grants display. A license without
            // a valid "display" permission can never yield a key.
            leaveLogAndBreadcrumb("decryptKeyBytesWithPasshash: !canView");
        }
        else if (passHash == null || passHash.length < 16) {
            leaveLogAndBreadcrumb("decryptKeyBytesWithPasshash: Invalid passHash: " + (passHash == null) +
                    ", passHash.length() = " + (passHash == null ? 0 : passHash.length));
        }
        // Extract AES key from passHash
        else {
            // AES-128 key taken from the first 16 bytes of passHash. Any bytes after the 16th are
            // ignored.
            byte[] keyVal = new byte[16]; // 16 bytes AKA 128 bits
            byte[] ivVal = new byte[16]; // 16 bytes AKA 128 bits

            int i = 0;
            while (i < keyVal.length) {
                keyVal[i] = passHash[i];
                i++;
            }
            SecretKeySpec keySpec = new SecretKeySpec(keyVal, "AES");

            // Init iv with the IV from the license file
            for (i = 0; i < ivVal.length; i++) ivVal[i] = encryptedKeyBytes[i];
            // The first 16 bytes of encryptedKeyBytes are the CBC IV. For example, a 48-byte
            // encryptedKey gives a 16-byte IV and 32 bytes of ciphertext.
            IvParameterSpec ivSpec = new IvParameterSpec(ivVal);

            // Extract encData from the encryptedKey bytes.
            byte[] encData = new byte[encryptedKeyBytes.length - 16];
            // The ciphertext is everything after the IV.
            for (i = 0; i < encData.length; i++) encData[i] = encryptedKeyBytes[(i + 16)];

            byte[] docEncryptionKey = null;
            try
            {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                // PKCS5 unpadding of 32 ciphertext bytes leaves 16 to 31 plaintext bytes. A wrong
                // passHash usually fails the padding check and throws, which lands in the catch
                // below.
                docEncryptionKey = cipher.doFinal(encData);
            } catch (Exception e) {
                leaveLogAndBreadcrumb("decryptKeyBytesWithPasshash: " + e);
                return false;
            }

            // Anything under 16 bytes is rejected, so a successful result always holds at least an
            // AES-128 key.
            if ((docEncryptionKey == null) || (docEncryptionKey.length < 16)) {
                leaveLogAndBreadcrumb("decryptKeyBytesWithPasshash: Invalid docEncryptionKey: " + (docEncryptionKey == null) +
                        ", docEncryptionKey.length = " + (docEncryptionKey == null ? 0 : docEncryptionKey.length));
            } else {
                decryptedKeyBytes = docEncryptionKey;
                success = true;
            }
        }

        return success;
    }

    /**
     *
     * Create a License object from a license string.  Turns the License XML into the License state and the Object
     * @param xmlDocStr the XML to create it from
     * @return the License object instance.  Null on failure.
     */

    public static License createLicenseFromString(String xmlDocStr) throws Exception {
        // Parse errors from XMLUtil propagate as exceptions. A well-formed document that fails
        // validation returns null instead.
        return createLicenseFromXmlDoc(XMLUtil.parseXML(xmlDocStr));
    }

    /**
     * Same as createLicenseFromString, reading the XML from a stream.
     */
    public static License createLicenseFromStream(InputStream xmlIn) throws Exception {
        return createLicenseFromXmlDoc(XMLUtil.parseXML(xmlIn));
    }

    /**
     * License Object Creation, used by the createLicenseFromString function.  Do the parsing and validation
     * of the license here.
     * @param xmlDoc the XML document to parse.
     * @return null on fail.  the object instance on success.
     * @throws java.lang.Exception if the XML cannot be processed.
     */
    private static License createLicenseFromXmlDoc(Document xmlDoc) throws Exception {
        License adeptOp = null;

        // The root must be "rights" in the adept namespace. Both the local name and the namespace
        // URI must match exactly.
        Element docElem = xmlDoc.getDocumentElement();
        // Double checking if the document has the correct type to proceed further
        if (!docElem.getLocalName().equals("rights") || !docElem.getNamespaceURI().equals("http://ns.adobe.com/adept")) {
            leaveLogAndBreadcrumb("createLicenseFromXmlDoc: Invalid namespace!");
        } else {
            // getFirstChildByName searches all descendants, so this element need not be a direct
            // child of the root.
            Element licenseTokenElement = getFirstChildByName(docElem, "licenseToken");

            if (licenseTokenElement == null) {
                leaveLogAndBreadcrumb("createLicenseFromXmlDoc: No licenseToken!");
            } else {
                Element serviceInfoElement = getFirstChildByName(docElem, "licenseServiceInfo");
                if (serviceInfoElement == null) {
                    leaveLogAndBreadcrumb("createLicenseFromXmlDoc: No licenseServiceInfo!");
                } else {
                    // Validate signature
                    if (!validateLicenseSignature(licenseTokenElement, serviceInfoElement)) {
                        // The signature is checked before any field is read, so nothing from an
                        // unsigned or altered token reaches the License.
                        leaveLogAndBreadcrumb("createLicenseFromXmlDoc: No valid license signature!");
                    } else {
                        byte[] encryptedKey = null;
                        String resource = null;
                        String user = null;
                        String operatorURL = null;
                        Element permissions = null;

                        // encryptedKey and resource are required and must be non-empty. The
                        // resource is only checked and is not kept beyond the constructor.
                        encryptedKey = XMLUtil.extractBinary(licenseTokenElement, "encryptedKey");
                        if ((encryptedKey == null) || (encryptedKey.length <= 0))
                        {
                            leaveLogAndBreadcrumb("createLicenseFromXmlDoc: null encryptedKey!");
                        }
                        else if (((resource = XMLUtil.extractAdeptElementText(licenseTokenElement, "resource")) == null) ||
                                (resource.length() == 0))
                        {
                            leaveLogAndBreadcrumb("createLicenseFromXmlDoc: null resource!");
                        }
                        else
                        {
                            // user is optional. It may be null or empty, and it is stored as
                            // found.
                            user = XMLUtil.extractAdeptElementText(licenseTokenElement, "user");

                            operatorURL = XMLUtil.extractAdeptElementText(licenseTokenElement, "operatorURL");
                            if ((operatorURL == null) || (operatorURL.length() == 0))
                            {
                                leaveLogAndBreadcrumb("createLicenseFromXmlDoc: null operatorURL");
                            }
                            else if ((permissions = getFirstChildByName(licenseTokenElement, "permissions")) == null)
                            {
                                leaveLogAndBreadcrumb("createLicenseFromXmlDoc: null permissions!");
                            }
                            else
                            {
                                // Permission parsing happens inside the constructor. A malformed
                                // MaxDPI value throws from there and propagates to the caller.
                                adeptOp = new License(resource, encryptedKey, operatorURL, user, permissions);
                            }
                        }
                    }
                }
            }
        }

        return adeptOp;
    }

    /**
     * Finds the first descendant element with the given tag name.
     * @param elmt the element to search in, may be null
     * @param childName the tag name to look for
     * @return the first matching element, or null if there is none
     */
    protected static Element getFirstChildByName(Element elmt, String childName) {
        // Returns the first match in document order from the whole subtree, not only from direct
        // children. A null element yields null.
        if (elmt != null) {
            NodeList xlist = elmt.getElementsByTagName(childName);
            if (xlist.getLength() > 0) {
                Element firstElmt = (Element) xlist.item(0);
                if (firstElmt.getNodeName().equals(childName)) {
                    return firstElmt;
                }
            }
        }
        return null;
    }

    /**
     * Checks the license service certificate against the Adobe root certificate, the licenseURL
     * copies against each other and the token signature.
     * @param elmtToken the licenseToken element
     * @param elmtLicenseServiceInfo the licenseServiceInfo element
     * @return true if the license signature is valid
     */

    protected static boolean validateLicenseSignature(Element elmtToken, Element elmtLicenseServiceInfo) {
        try {
            // Any missing element or certificate throws here or below. The catch turns that into
            // false.
            Element signatureElement = getFirstChildByName(elmtLicenseServiceInfo, "certificate");
            byte[] certBytes = Base64Util.decode(signatureElement.getTextContent());
            ByteArrayInputStream bainput = new ByteArrayInputStream(certBytes);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(bainput);

            // Issuer Certificate
            bainput = new ByteArrayInputStream(ADEPT_ROOT_CERT_BYTES);
            X509Certificate rootCert = (X509Certificate)cf.generateCertificate(bainput);
            // The root certificate is parsed from the embedded DER bytes on every call.
            PublicKey rootPubKey = rootCert.getPublicKey();

            // Validate the certificate
            cert.verify(rootPubKey);

            // Step order: first the service certificate is verified against the root (verify
            // throws on a bad signature), then the three licenseURL copies are compared, and last
            // the token signature is checked with the service certificate's key.
            String licURLServiceInfo = getFirstChildByName(elmtLicenseServiceInfo, "licenseURL").getTextContent();
            String licURLToken = getFirstChildByName(elmtToken, "licenseURL").getTextContent();

            // Get the common name from the certificate
            Principal subjectPrincipal = cert.getSubjectDN();
            String commonName = getNamePart(subjectPrincipal, "CN");
            if (commonName == null) {
                // indexOf is case-sensitive, so a lower-case attribute name is tried as a
                // fallback.
                commonName = getNamePart(subjectPrincipal, "cn");
            }
            // Basic test: Check consistency among the three copies of the licenseURL
            if (licURLServiceInfo == null || licURLToken == null || commonName == null) {
                return false;
            }
            // compareTo is an exact, case-sensitive match. The service info URL, the token URL and
            // the certificate CN must all be identical.
            if ((licURLServiceInfo.compareTo(licURLToken) != 0)) {
                return false;
            }
            if ((licURLServiceInfo.compareTo(commonName) != 0)) {
                return false;
            }
            // Only the service certificate's key is used here. It was verified against the root
            // above, which links the token to the root.
            if (!XMLUtil.verifySignature(cert.getPublicKey(), elmtToken)) {
                return false;
            }
        } catch (Exception e) {
            leaveLogAndBreadcrumb("Exception while validateLicenseSignature: " + e);
            return false;
        }
        return true;
    }

    /**
     * Extracts the value of an attribute from a distinguished name.
     * @param distName the principal holding the distinguished name
     * @param attrName the attribute name, e.g. "CN"
     * @return the attribute value, or null if not found or not followed by a comma
     */
    protected static String getNamePart(Principal distName, String attrName) {
        String name = distName.getName();
        attrName += "=";
        int start = name.indexOf(attrName);
        if (start == -1) {
            return null;
        }
        int end = name.indexOf(',', start + attrName.length());
        if (end == -1) {
            return null;
        }
        String namepart = name.substring(start + attrName.length(), end);
        return namepart;
    }

    /**
     * Parses a single permission element; only an unexpired "until" restriction is allowed.
     * @param parentNode the permission element
     * @return true if the permission is granted
     */

    protected boolean parsePermission(Element parentNode) {
        // Rules: an element with no children grants the permission. Any child element other than
        // "until" denies it. An "until" in the past denies it, and one equal to the current time
        // still grants it.
        boolean perm = true;
        NodeList childList = parentNode.getChildNodes();
        if (childList == null || childList.getLength() < 1) {
            return true;
        }
        for (int i = 0; i < childList.getLength(); i++) {
            Node node = childList.item(i);
            // Type 1 is Node.ELEMENT_NODE. Text and whitespace between elements are skipped.
            if (node.getNodeType() != 1) {
                // skip node to next one which has node type of 1
                continue;
            }

            String localName = node.getNodeName();
            if (localName.compareTo("until") == 0) {
                Date dateTimestamp = null;
                try {
                    String strTimestamp = node.getTextContent();
                    // A trailing "Z" becomes an explicit zero offset before parsing. For example,
                    // "2030-01-01T00:00:00Z" becomes "2030-01-01T00:00:00-00:00". An empty string
                    // throws StringIndexOutOfBoundsException here, which the generic catch turns
                    // into a denial.
                    if (strTimestamp.substring(strTimestamp.length() - 1).equals("Z")) {
                        strTimestamp = strTimestamp.substring(0, strTimestamp.length() - 1) + "-00:00";
                    }


                    dateTimestamp = XMLUtil.dateFromW3CDTF(strTimestamp);
                } catch (ParseException e) {
                    // A date that cannot be parsed denies the permission.
                    System.out.println("E/" + TAG + " failed to parse date string");
                    return false;
                } catch (Exception e) {
                    return false;
                }

                Date currDate = new Date(System.currentTimeMillis());
                if (currDate.after(dateTimestamp)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return perm;
    }

    /**
     * Parses the print permission element.
     * @param parentNode the print permission element
     * @return the maximum DPI, -1 if unrestricted, 0 if printing is not allowed
     */
    protected double parsePrintPermission(Element parentNode) {
        // Returns -1 for an unrestricted DPI, a value from MaxDPI, or 0 for no print right. An
        // expired or unparsable "until", or any unknown child, returns 0 regardless of a MaxDPI
        // seen earlier.
        double dpi = -1;
        NodeList childList = parentNode.getChildNodes();
        if (childList == null || childList.getLength() < 1) {
            return dpi;
        }

        for (int i = 0; i < childList.getLength(); i++) {
            Node node = childList.item(i);
            if (node.getNodeType() != 1) {
                // skip node to next one which has node type of 1
                continue;
            }

            String localName = node.getNodeName();
            if (localName.compareTo("until") == 0) {
                Date dateTimestamp = null;
                try {
                    String strTimestamp = node.getTextContent();
                    if (strTimestamp.substring(strTimestamp.length() - 1).equals("Z")) {
                        strTimestamp = strTimestamp.substring(0, strTimestamp.length() - 1) + "-00:00";
                    }

                    dateTimestamp = XMLUtil.dateFromW3CDTF(strTimestamp);
                } catch (ParseException e) {
                    System.out.println("E/" + TAG + " failed to parse date string");
                    return 0;
                } catch (Exception e) {
                    return 0;
                }

                Date currDate = new Date(System.currentTimeMillis());
                if (currDate.after(dateTimestamp)) {
                    return 0;
                }
            } else if (localName.compareTo("MaxDPI") == 0) {
                String strDPI = node.getTextContent();
                // A non-numeric MaxDPI throws NumberFormatException, which is not caught here.
                dpi = new Double(strDPI);
            } else {
                return 0;
            }
        }
        return dpi;
    }

    /**
     * Parse the permissions, sets the canView, canCopy, canTTS, and printDPI
     * @param parentNode the parent node.
     */
    protected void parsePermissions(Element parentNode) {
        NodeList childList = parentNode.getChildNodes();
        if (childList == null || childList.getLength() <= 0) {
            return;
        }

        // Only direct children of the permissions element are examined. Unknown permission names
        // are ignored.
        for (int i = 0; i < childList.getLength(); i++) {
            Node node = childList.item(i);
            if ( node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element elem = (Element)node;
            String localName = elem.getNodeName();
            if (localName.compareTo("display") == 0) {
                // Several elements of the same kind may appear. The first one that grants wins,
                // and a denial can still be overridden by a later element of that kind.
                if (!canView) {
                    canView = parsePermission(elem);
                }
            } else if (localName.compareTo("excerpt") == 0) {
                if (!canCopy) {
                    canCopy = parsePermission(elem);
                }
            } else if (localName.compareTo("print") == 0) {
                // only deal with it if did not yet get a DPI rating.
                if (printDPI == 0) {
                    // -1 (unrestricted) or a positive DPI sticks once set. Only a result of 0 lets
                    // a later print element be tried.
                    printDPI = parsePrintPermission(elem);
                }
            } else if (localName.compareTo("play") == 0) {
                if (!canTTS) {
                    canTTS = parsePermission(elem);
                }
            }
        }
    }

    /**
     * Protected constructor.  Do everything with the static creators.
     * @param resource the resource id from the license token
     * @param encryptedKeyBytes the encrypted AES key
     * @param operatorAdrs the operator URL
     * @param userID the user ID, may be null
     * @param pmsNode the permissions element
     */
    protected License(String resource, byte[] encryptedKeyBytes, String operatorAdrs,
                      String userID, Element pmsNode) {
        this.encryptedKeyBytes = encryptedKeyBytes;
        this.decryptedKeyBytes = null;
        this.operator = operatorAdrs;
        this.userID = userID;
        // These defaults must be set before parsePermissions. Its first-grant-wins checks depend
        // on starting from false and 0.
        canView = false;
        canCopy = false;
        printDPI = 0.0;
        canTTS = false;
        parsePermissions(pmsNode);
    }

    /*  Class members   */
    private byte[] encryptedKeyBytes;   /**<< encrypted AES key, protected by the passHash */
    private byte[] decryptedKeyBytes;   /**<< decrypted AES key, decrypted using the user passphrase */
    private String operator;            /**<< the operator url */
    private String userID;              /**<< the user ID. */
    private boolean canView;            /**<< can view the epub */
    private boolean canCopy;            /**<< can select text and copy */
    private double printDPI;            /**<< printer max DPI.  0.0 means no printer rights */
    private boolean canTTS;             /**<< access to play the epub */


    /** * This is the Adobe Root certificate used to validate the one
    * that signs the replies to the ACS Server. Used in validateLicenseSignature.  This is an opaque
    * byte array.
    */
    protected static final byte[] ADEPT_ROOT_CERT_BYTES = {48, -126, 4, -8, 48, -126, 3,
            -32, -96, 3, 2, 1, 2, 2, 4, 71, 106, -72, 90, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -124, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 35, 48, 33, 6, 3, 85, 4, 10, 19, 26, 65, 100, 111, 98, 101, 32, 83, 121, 115, 116, 101, 109, 115, 32, 73, 110, 99, 111, 114, 112, 111, 114, 97, 116, 101, 100, 49, 27, 48, 25, 6, 3, 85, 4, 11, 19, 18,
            68, 105, 103, 105, 116, 97, 108, 32, 80, 117, 98, 108, 105, 115, 104, 105, 110, 103, 49, 51, 48, 49, 6, 3, 85, 4, 3, 19, 42, 65, 100, 111, 98, 101, 32, 67, 111, 110, 116, 101, 110, 116, 32, 83, 101, 114, 118, 101, 114, 32, 67, 101, 114, 116, 105, 102, 105, 99, 97, 116, 101, 32, 65, 117, 116, 104, 111, 114, 105, 116, 121, 48, 30,23, 13, 48, 55, 49, 50, 50, 48, 49, 56, 49, 53, 52, 56, 90, 23, 13, 50, 55, 49, 50, 50, 48, 49, 56, 52, 53, 52, 56, 90, 48, -127, -124, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 85, 83, 49, 35, 48, 33, 6, 3, 85, 4, 10, 19, 26, 65, 100, 111, 98, 101, 32, 83, 121, 115, 116, 101, 109, 115, 32, 73, 110, 99, 111, 114, 112, 111, 114, 97, 116, 101, 100, 49, 27, 48, 25, 6, 3, 85, 4, 11, 19, 18, 68, 105, 103, 105, 116, 97, 108, 32, 80, 117, 98, 108, 105, 115, 104, 105, 110, 103, 49, 51, 48, 49, 6, 3, 85, 4, 3, 19, 42, 65, 100, 111, 98, 101, 32, 67, 111, 110, 116, 101, 110, 116, 32, 83,
            101, 114, 118, 101, 114, 32, 67, 101, 114, 116, 105, 102, 105, 99, 97, 116, 101, 32, 65, 117, 116, 104, 111, 114, 105, 116, 121, 48, -126, 1, 34,
            48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -59, 39, -29, -20, 61, 115, 44,
            105, -31, 0, 104, -126, -68, 47, -26, -30, 106, 74, -60, 38, -43, 82, 30, -125, -84, -125, 102, -80, 20, 88, 54, -113, 46, -73, -64, 29, 45, 122,
            -5, -63, 124, -124, -31, 52, -12, -102, -52, 18, 56, -120, 96, 3, -102, -117, -46, -31, 102, -75, -28, -78, 91, 38, -86, 35, -17, 1, -31, -55,
            81, 35, -109, 34, -84, 113, -12, 117, 38, -63, -42, 1, 20, 87, 46, 89, -3, -64, 93, -6, 22, -103, 75, 113, -60, 51, 39, 123, -60, 59, -47, -45,
            1,
            82, 59, 8, 69, 13, 125, 67, -74, 33, 49, 28, -124, -34, 121, -42, -52, 111, 30, -29, -67, 112, -98, 46, 79, -8, -124, -56, -114, -100, -102,
            -51, 41, 47, -106, -92, -47, -53, -2, -110, -51, 23, 101, 50, -21, -126, -44, -53, -6, 8, 108, -113, 53, -128, -44, -118, 26, 60, 94, -74, -39,
            -18, -98, -3, -48, -40, 26, -40, -98, -96, 105, -34, -123, -90, -80, 113, 18, 111, -29, 51, 121, 57, -6, -92, 75, -29, 92, 16, 37, -30, -24,
            -117, 57, 99, -63, 37, 110, 62, 103, 20, -89, 95, 99, 15, -119, 15, 122, 5, -96, -53, 107, -2, 58, 42, 81, 67, 109, 81, -83, -75, -113, -124,
            -33,
            -112, 36, -4, -80, 76, -17, -42, -83, 80, -71, 27, 24, 80, 72, 60, -44, 33, -118, 73, -19, -40, 87, 109, -2, -11, -3, -108, 40, -63, 124,
            -14,
            -54, 55, 2, 3, 1, 0, 1, -93, -126, 1, 110, 48, -126, 1, 106, 48, 17, 6, 9, 96, -122, 72, 1, -122, -8, 66, 1, 1, 4, 4, 3, 2, 0, 7, 48, -127,
            -83,
            6, 3, 85, 29, 31, 4, -127, -91, 48, -127, -94, 48, -127, -97, -96, -127, -100, -96, -127, -103, -92, -127, -106, 48, -127, -109, 49, 11, 48, 9,
            6,
            3, 85, 4, 6, 19, 2, 85, 83, 49, 35, 48, 33, 6, 3, 85, 4, 10, 19, 26, 65, 100, 111, 98, 101, 32, 83, 121, 115, 116, 101, 109, 115, 32, 73,
            110,
            99, 111, 114, 112, 111, 114, 97, 116, 101, 100, 49, 27, 48, 25, 6, 3, 85, 4, 11, 19, 18, 68, 105, 103, 105, 116, 97, 108, 32, 80, 117, 98, 108,
            105, 115, 104, 105, 110, 103, 49, 51, 48, 49, 6, 3, 85, 4, 3, 19, 42, 65, 100, 111, 98, 101, 32, 67, 111, 110, 116, 101, 110, 116, 32, 83, 101,
            114, 118, 101, 114, 32, 67, 101, 114, 116, 105, 102, 105, 99, 97, 116, 101, 32, 65, 117, 116, 104, 111, 114, 105, 116, 121, 49, 13, 48, 11, 6,
            3,
            85, 4, 3, 19, 4, 67, 82, 76, 49, 48, 43, 6, 3, 85, 29, 16, 4, 36, 48, 34, -128, 15, 50, 48, 48, 55, 49, 50, 50, 48, 49, 56, 49, 53, 52, 56, 90,
            -127, 15, 50, 48, 50, 55, 49, 50, 50, 48, 49, 56, 52, 53, 52, 56, 90, 48, 11, 6, 3, 85, 29, 15, 4, 4, 3, 2, 1, 6, 48, 31, 6, 3, 85, 29, 35,
            4, 24, 48, 22, -128, 20, -117, -18, -16, -127, 96, -55, -94, -38, 30, 14, 82, -63, 88, 12, 4, -80, 67, -9, -113, -24, 48, 29, 6, 3, 85, 29, 14,
            4, 22, 4, 20, -117, -18, -16, -127, 96, -55, -94, -38, 30, 14, 82, -63, 88, 12, 4, -80, 67, -9, -113, -24, 48, 12, 6, 3, 85, 29, 19, 4, 5, 48,
            3,
            1, 1, -1, 48, 29, 6, 9, 42, -122, 72, -122, -10, 125, 7, 65, 0, 4, 16, 48, 14, 27, 8, 86, 54, 46, 48, 58, 52, 46, 48, 3, 2, 4, -112, 48, 13, 6,
            9,
            42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -126, 1, 1, 0, 73, -19, 4, -67, 53, 23, 28, -18, -63, -55, 115, -27, 2, 59, -63, 45, -88,
            59, -126, 58, 89, 120, -122, 13, 20, 105, 104, 89, 35, 43, -83, -67, -64, -109, 71, 81, 53, 5, 28, -81, 2, -91, 61, 24, -120, 53, -92, 82, -58,
            103, -33, 56, 87, 26, -11, -25, -44, 8, -89, 125, -27, -72, -54, -57, -59, 42, 64, 71, 53, -21, -48, 50, -4, 16, 20, 53, -23, 66, 23, -81,
            -33,
            115, -62, 55, -19, -15, -125, 70, 57, -80, -31, 84, 26, 15, -94, -27, 59, 1, -77, 109, -9, -19, -56, 109, 119, 23, 105, -55, 81, -70, -35,
            -107,
            81, 87, -80, 66, -112, 27, 127, -2, -51, 57, -78, 116, -65, -117, 53, -125, 124, 7, -38, -37, -106, 82, -67, -10, -97, 0, -58, -102, 54, 0,
            -3,
            74, 4, -25, 7, -41, 50, -111, 43, 63, -127, -74, 36, -74, -18, 25, -87, 85, -21, 28, 32, 99, 122, -12, -29, -51, -27, 96, 32, -32, 56, -100,
            69,
            104, -9, -76, 42, -84, 24, -57, 69, -2, -102, -89, -82, -21, 71, 72, -90, 6, -42, -64, -22, 115, -2, 114, -104, 98, 87, -121, 39, 75, -86,
            -9,
            -115, 56, -103, -123, 20, -100, 105, -35, -107, 101, -46, 75, -86, 56, 110, 116, 11, -48, 90, -86, -62, -48, 74, -27, 26, -128, -71, 36, 36,
            -51, -124, -26, 30, 84, -26, -46, -11, -104, -80, -3, -32, -64, -106, -71, -12, 92, 45, -9, -66, -117};


    /**
     * Say ze log.
     * @param msg the string to write to the log.
     */
    private static void leaveLogAndBreadcrumb(String msg) {
        // Each failure goes both to the log and to the crash tracker's breadcrumbs.
        Log.e(TAG, msg);
        CrashTracker.leaveBreadcrumb(msg);
    }
}
