/*
 * Reads Adobe ADEPT rights data from a book archive: getRightInformation opens the path as a ZIP
 * file, parses its rights.xml entry into a DOM and wraps it in this class. The constructor caches
 * the first licenseToken element in the adept namespace. getOperatorURL searches only inside that
 * token, while the resource and user lookups search the whole document. Each lookup returns the
 * value of the first child of the first matching element, or null when nothing matches.
 */
package com.bn.nook.reader.model;

import com.adobe.adept.client.XMLUtil;
import com.bn.nook.cloud.iface.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RightsInformation {

    private static String TAG = RightsInformation.class.getSimpleName();

    private Document mDOM;
	
	private Element licenseToken;
	
	public RightsInformation(Document dom) {
		mDOM = dom;
		
		NodeList licenseTokenList = mDOM.getElementsByTagNameNS("http://ns.adobe.com/adept",  "licenseToken");
        Log.d(TAG, "licenseToken.getLength() = " + licenseTokenList.getLength());
		if (licenseTokenList.getLength() > 0)
		{
			licenseToken = (Element)licenseTokenList.item(0);
		}
	}
	
	public String getOperatorURL() {
		NodeList operatorURLList = licenseToken.getElementsByTagNameNS("http://ns.adobe.com/adept",  "operatorURL");
		if (operatorURLList.getLength() > 0)
		{
			Element operatorURL = (Element)operatorURLList.item(0);
			return operatorURL.getFirstChild().getNodeValue();
		}
		
		return null;
	}
	
	public String getResourceID() {
		NodeList resourceList = mDOM.getElementsByTagNameNS("http://ns.adobe.com/adept",  "resource");
		if (resourceList.getLength() > 0)
		{
			Element resource = (Element)resourceList.item(0);
			return resource.getFirstChild().getNodeValue();
		}
	
		return null;
	}

	public String getUserID() {
		NodeList userList = mDOM.getElementsByTagNameNS("http://ns.adobe.com/adept",  "user");
		if (userList.getLength() > 0)
		{
			Element user = (Element)userList.item(0);
			return user.getFirstChild().getNodeValue();
		}
		
		return null;		
	}
	/**
	 * Returns null when opening, reading or parsing fails, after logging the exception. The stream
	 * and archive are closed in every case, and only after parsing, so the returned object holds a
	 * finished DOM.
	 */
	static public RightsInformation getRightInformation(String bookPath){
    	
    	ZipFile zFile = null;
    	InputStream ins = null;
    	try {
			zFile = new ZipFile(bookPath);

			// The entry is built only to supply the name rights.xml for the lookup in the archive.
			ZipEntry encEntry = new ZipEntry("rights.xml");
			RightsInformation rightsInformation = null;
			
			ins = zFile.getInputStream(encEntry);
		
			Document dom = XMLUtil.parseXML(ins);
		
			rightsInformation = new RightsInformation(dom);
			
			return rightsInformation;
    	}
    	catch (Exception e) {
    		Log.e(TAG, "getRightInformation: " + e.toString());
    	}
    	finally {
    		try {
	    		if (ins != null)
	    		{
	    			ins.close();
	    		}

	    		if (zFile != null)
	    		{
	    			zFile.close();
	    		}
    		}
    		catch (IOException ioe) {
    			Log.w(TAG, "getRightInformation: Exception when closing a stream/file. "
                    + ioe.toString());
    		}
    	}
    	
    	return null;
	}

}
