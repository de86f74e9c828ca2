/*
 * Turns the Algorithm URI read from encryption.xml into a numeric method code that EPUBFile
 * switches on; the URI and resource arguments are ignored.
 */
package com.bn.nook.epub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ItemEncryptionInfo {
	protected short encryptionMethod;

	// Algorithm URI to encryption method: 1 = AES-128-CBC, 2 = Adobe RC, 3 = IDPF embedding
	private static final Map<String,Short> algMap;
	
	static {
	    	Map<String,Short> tmp=new HashMap<String,Short>(3);
	    	tmp.put("http://www.w3.org/2001/04/xmlenc#aes128-cbc",(short)1);
	    	tmp.put("http://www.idpf.org/2008/embedding",(short)3);
	    	tmp.put("http://ns.adobe.com/pdf/enc#RC",(short)2);
	    	algMap=Collections.unmodifiableMap(tmp);
	}
	
	protected ItemEncryptionInfo(String URI,String algorithm,String resource_ignored) {
	    	Short s=algMap.get(algorithm);
	    	// Example: the embedding URI maps to 3, while an unlisted or null algorithm maps to 0,
	    	// which gives no stream.
	    	encryptionMethod=(null==s)?(short)0:s;
	}

	public short getEncryptionMethod() {
	    return encryptionMethod;
	}
 
}
