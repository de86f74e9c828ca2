package com.bn.nook.epub;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *  Class to represent EPUB as a file.
 */
public class EPUBFile extends ZipFile {
	/* Initialization parameters */
	private final String epubPath;
	
	/* optional items */
	private byte[] rawKeyBytes = null;

	/* Lazily constructed data */
	private String packageUniqueID = null;
	private byte[] packageUniqueHash = null;
	
	/* Immutable data */
	private final String packagePath;
	private final Map<String /* path */, ItemEncryptionInfo /* properties */> encryptionInfoMap;
	private final License docLicense;

	/**
	 * Our constructor that is param-compatible with {@link ZipFile#ZipFile(String) ZipFile}.
	 * 
	 * @param file Name of file path to create.
	 * @throws IOException when the {@link ZipFile#ZipFile(java.io.File, int) ZipFile} parent
	 *                     doesn't construct cleanly.
	 */
	public EPUBFile(String file) throws IOException {
		this(new File(file), ZipFile.OPEN_READ);
	}
	
	/**
	 * Our constructor that is param-compatible with {@link ZipFile#ZipFile(File, int) ZipFile}.
	 * 
	 * @param file The file to open.
	 * @param mode The mode to open it with.
	 * @throws IOException when the {@link ZipFile#ZipFile(java.io.File, int) ZipFile} parent
	 *                     doesn't construct cleanly, or the ZIP is not an EPUB.
	 */
	public EPUBFile(File file, int mode) throws IOException {
		super(file, mode);
		
		this.epubPath=file.getCanonicalPath();
		
		MetadataCache mc=MetadataCache.getInstance();
		synchronized(mc) {
			CacheElement ce=mc.addRef(epubPath);
			if(null!=ce) {
				this.packagePath=ce.packagePath;
				this.encryptionInfoMap=ce.encryptionInfoMap;
				this.docLicense=ce.docLicense;
			} else {
				if(null==(this.packagePath=findPackage())) {
					super.close(); // can throw IOException
					throw new IOException(); // Not a valid EPUB, so IOException makes sense
				}
				this.encryptionInfoMap=parseEncryptionXml();
				this.docLicense=findLicense();
				mc.insert(epubPath,new CacheElement(encryptionInfoMap,docLicense,packagePath));
			}
		}
	}

	/**
	 * Overrides the base close() so we can release our cached metadata about the ZIP.
	 * 
	 * @throws IOException Only if, after we've freed our cached metadata, the {@link ZipFile#close()
	 *                     parent class's close()} throws it.
	 */
	public void close() throws IOException {
		MetadataCache.getInstance().release(epubPath);
		super.close();
	}

	/** 
	 * Returns the container.xml entry from this {@link ZipFile ZIP}.
	 * 
	 * @return The <code>container.xml</code> {@link ZipEntry entry} of this {@link ZipFile ZIP}.
	 */
	public ZipEntry getContainerEntry() {
		return super.getEntry("META-INF/container.xml");
	}

	/** 
	 * Returns the package.opf entry from this {@link ZipFile ZIP}.
	 * 
	 * @return The <code>package.opf</code> {@link ZipEntry entry}, or <code>null</code> if
	 *         couldn't be found.
	 */
	public ZipEntry getPackageEntry() throws IOException {
		String pp=packagePath;
		return(null!=pp?super.getEntry(pp):null);
	}

	private boolean isEncrypted() {
		return(null!=super.getEntry("META-INF/encryption.xml"));
	}

	/** 
	 * Determines if this EPUB {@link ZipFile} has an encrypted payload.
	 * 
	 * @return If this EPUB has an encrypted payload, this method returns <code>true</code>
	 *         else it returns <code>false</code>.
	 */
	public boolean usesEncryption() {return isEncrypted();}
	
	/**
	 * This method returns the reading direction, the page-progression-direction
	 * of the spine, or an empty string if none could be found.
	 * 
	 * @return the reading direction of this package.
	 */
	public String getReadingDirection() throws IOException {		
		InputStream pis = super.getInputStream(getPackageEntry());
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(pis);
			
			Element root = doc.getDocumentElement();  
			NodeList elements = root.getElementsByTagName("spine");
			int len = elements.getLength();
			
			if(len <= 0)
				return("");
				
			Element element = (Element)elements.item(0);
			if(element == null) 
				return("");
			
			return(element.getAttribute("page-progression-direction"));
		} catch (Exception e) {
			if (D.D) Log.d("EPUBFile", "unknown parsing error in getMetaItem");
		} finally {
			closeQuietly(pis);
		}
		return("");
	}
	
	/*
	 * If we didn't already cache it, find the value of the first
	 * dc:identifier element that matches the unique-identifier attribute
	 * on the package element of the package.opf.
	 */
	public String getUniquePackageId() throws IOException {
		if(null==packageUniqueID) {
			packageUniqueID="";
			
			String uid,ret="";
			NodeList ids;
			Element id;
			
			InputStream pis=super.getInputStream(getPackageEntry());
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(pis);
	
				uid=doc.getDocumentElement().getAttribute("unique-identifier");
				if(!"".equals(uid)) { // try to find the identifier node that matches...
					ids=doc.getDocumentElement().getElementsByTagName("dc:identifier");
					if(ids.getLength()>0) {
						for(int i = 0; i < ids.getLength(); i++) {
							id=(Element)ids.item(i);
							if(id.getAttribute("id").equalsIgnoreCase(uid)) {
								ret=id.getTextContent();
								break;
							}
						}
					}
				}
				
				packageUniqueID=ret;
			} catch (Exception e) {
				if (D.D) Log.d("EPUBFile", "unknown parsing error in getMetaItem");
			} finally {
				closeQuietly(pis);
			}
		}
		
		return packageUniqueID;
	}

	/**
     * {@inheritDoc}
	 * This method returns an {@link InputStream} that allows the caller to
	 * obtain an {@link InputStream} with the raw, unencrypted data for the
	 * given {@link ZipEntry}.
	 */
	public InputStream getInputStream(ZipEntry entry) throws IOException {
	
		String entryName = entry.getName();	/* <-- read this in one place */
		
		if(isEntryEncrypted(entryName)) {
			short encryptionMethod=encryptionInfoMap.get(entryName).getEncryptionMethod();
			InputStream ret;

	    		switch(encryptionMethod) {
				case 1: /* AES-128-CBC */	ret=getAESDecryptedInputStream(entryName);
										break;
				case 2: /* Adobe RC */		ret=getAdobeDemangledInputStream(entryName);
										break;
				case 3: /* IDPF embedding */	ret=getIDPFDemangledInputStream(entryName);
										break;
				default:					ret=null;
										break;
			}
			
			return(ret);
		} else { // Some files may be unencrypted in an encrypted archive
			InputStream is=super.getInputStream(this.getEntry(entryName));
			
			return(is);
		}  
	}
	
	/** 
	 * Determines whether a {@link ZipEntry} is encrypted
     * within an encrypted EPUB file.
	 * 
	 * @return TRUE if {@link ZipEntry} encryption is enabled
	 */
	public boolean isEntryEncrypted(String name) {
		if((null==encryptionInfoMap)?
					false      :
	    				encryptionInfoMap.containsKey(name)) {
			return(true);
		}    
		return(false);
	}
	
	/**
	 * Get the document encryption information.
	 *
	 * @return docLicense. This is the retrieval method for the private License
	 *         object encoded from rights.xml
	 */
	public License getDocumentLicense() {return docLicense;}

	private SecretKeySpec getEntryCryptKey(String entryName) {
		SecretKeySpec key;
	
		/* 
		 * First, we go try cached unencrypted key bytes, 
		 * return just in case we can get it
		 */
		if(null!=rawKeyBytes) {
			key = new SecretKeySpec(rawKeyBytes, "AES");
			return key;
		}
		
		if (docLicense == null) return null;
	
		if (!docLicense.decryptedKeyBytesReady()) {
			return null;
		}
		
		byte[] keyBytes = docLicense.getDecryptedKeyBytes();
		if (keyBytes.length < 16) return null;
	
		key = new SecretKeySpec(keyBytes, "AES");
		
		return key;
	}

	/**
	 * Gets byte array of packageUniqueKeyHash
	 * 
	 * @return byte array representing the packageUniqueKeyHash
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException
	 */
	private byte[] getPackageUniqueKeyHash() throws IOException, NoSuchAlgorithmException {
		if (packageUniqueHash == null) {
			String aid = getUniquePackageId();
			byte[] publicationID = aid.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			packageUniqueHash = md.digest(publicationID);
		}
		return packageUniqueHash;
	}
	
	private InputStream getIDPFDemangledInputStream(String entryName) throws IOException {
		InputStream is = super.getInputStream(getEntry(entryName));
	
		try {
			IDPFDeobfuscationStream idpfs = new IDPFDeobfuscationStream(is, getPackageUniqueKeyHash());
			is = (InputStream)idpfs;
		} catch (NoSuchAlgorithmException e) {
			// Do nothing
		}    		
		
		return(is);
	}
	
	private InputStream getAdobeDemangledInputStream(String entryName) throws IOException {
		InputStream is = super.getInputStream(getEntry(entryName));
		
		return(is);
	}

	private InputStream getAESDecryptedInputStream(String entryName) throws IOException {
		SecretKeySpec key = getEntryCryptKey(entryName);

		if(null==key) return null;
		
		InputStream is = super.getInputStream(getEntry(entryName));
		byte[] iv = new byte[16];
		int off = 0, n;
		while (off < iv.length && (n = is.read(iv, off, iv.length - off)) > 0) off += n;
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Cipher decr = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decr.init(Cipher.DECRYPT_MODE, key, ivSpec);
			CipherInputStream cis = new CipherInputStream(is, decr);
			// raw inflation
			Inflater inf = new Inflater(true);
			InflaterInputStream infis = new InflaterInputStream(cis, inf);
		    return(infis);
		} catch (Exception e) {
			System.out.println(e);
			closeQuietly(is);
		}
	
		return(null);
	}

	private String findPackage() {
		ZipEntry entry=getContainerEntry();
		// locate the package file from the container.xml
		InputStream cis = null;
		try {
			cis = super.getInputStream(entry);
		} catch(Exception e) {
			// Do nothing.
		}
		if (cis==null) return(null);
	
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = db.parse(cis);
	
			Element root = doc.getDocumentElement();  
			NodeList rootfiles = root.getElementsByTagName("rootfile");
			int lnum = rootfiles.getLength();
			for (int l = 0; l < lnum; l++) {
				Node n = rootfiles.item(l);
				n.getNodeType();
				n.getNodeName();	
				if ((n.getNodeType() == Node.ELEMENT_NODE) &&
					(n.getNodeName().equals("rootfile"))) {
					Element rootfile = (Element)n;
					String mt = rootfile.getAttribute("media-type");
					if ("application/oebps-package+xml".equals(mt)) {
						String fp = rootfile.getAttribute("full-path");
						if (fp.length() > 0) return(fp);
					}
				}
			}   
		} catch (Exception e) {
			return(null);
		} finally {
			closeQuietly(cis);
		}
		
		return(null);
	}

	private License findLicense() {
		InputStream lis=null;
		License doc=null;
		
		try {
	    			lis = super.getInputStream(super.getEntry("META-INF/rights.xml"));
	    			doc=License.createLicenseFromStream(lis); // not technically part of EPUBFile, but...
		} catch(Exception e) {
	    			// leave doc as is... which should be null
		} finally {
			closeQuietly(lis);
		}
		
		return(doc);
	}
	
	/* Closes the stream if there is one, ignoring errors */
	private static void closeQuietly(InputStream is) {
		if(null!=is)
			try {is.close();} catch(IOException ie) {/* do nothing */}
	}
	
	private Map<String,ItemEncryptionInfo> parseEncryptionXml() {
		ZipEntry entry = super.getEntry("META-INF/encryption.xml");
		if(null!=entry) {
			Map<String,ItemEncryptionInfo> returnMap=new HashMap<String,ItemEncryptionInfo>();
			boolean ok=false;
			InputStream cis=null;
			
			try {
				cis=super.getInputStream(entry);
				EncryptionSaxParser.parse(cis,new EncryptionDataSink(returnMap));
				ok=!returnMap.isEmpty();
			} catch(Exception e) {
				ok=false;
			} finally {
				closeQuietly(cis);
			}
			
			if(ok)
				return(Collections.unmodifiableMap(returnMap));
		}
		
		return(null);
	}
	
	/** Used in calls to {@link EncryptionSaxParser#parse(java.io.InputStream, EncryptionSaxParser.IEncryptionDataSink)
	 *  EncryptionSaxParser.parse()} to collect the parsed entries into a map.
	 */
	private final static class EncryptionDataSink implements EncryptionSaxParser.IEncryptionDataSink {
		private final Map<String,ItemEncryptionInfo> map;
		
		EncryptionDataSink(Map<String,ItemEncryptionInfo> map) {this.map=map;}
		
		public void put(String path,String algorithm,String data) {
		    	ItemEncryptionInfo enc=new ItemEncryptionInfo(path,algorithm,data);
		    	map.put(path,enc);
		}
	};
	
	/** Used to cache the parts of the EPUB file that shouldn't change. 
	 *  It's just generally shared goodness for all who might want it 
	 *  within the current address space.
	 */
	private static final class CacheElement {
		public final Map<String,ItemEncryptionInfo> encryptionInfoMap;
		public final License docLicense;
		public final String packagePath;
		
		CacheElement(Map<String,ItemEncryptionInfo> encryptionInfoMap_,License docLicense_,String packagePath_) {
			encryptionInfoMap=encryptionInfoMap_;
			docLicense=docLicense_;
			packagePath=packagePath_;
		}
	}
	
	/** Reference counted {@link CacheElement}s */
	private static final class RefcountedCacheElement {
		public final CacheElement ce;
		private int refcount;
		
		RefcountedCacheElement(CacheElement ce_) {
			ce=ce_;
			refcount=1;
		}
		
		public void incr() {refcount++;}
		public boolean decr() {
			refcount--;
			return refcount==0;
		}
	}
	
	/** It's a cache. Beyond that I make no promises */
	private final static class MetadataCache {
		private static final class InstanceHolder {
			static final MetadataCache instance;
			
			static {
				instance=new MetadataCache();
			}
		}
		
		private final Map<String /* path */,RefcountedCacheElement> cache;
		
		MetadataCache() {cache=new HashMap<String,RefcountedCacheElement>();}
		
		static MetadataCache getInstance() {return InstanceHolder.instance;}
		
		void insert(String path,CacheElement ce) {
			synchronized(this) {
				RefcountedCacheElement rce=new RefcountedCacheElement(ce);
				cache.put(path,rce);
			}
		}
		
		CacheElement addRef(String path) {
			synchronized(this) {
				RefcountedCacheElement ret=cache.get(path);
				if(null!=ret) {
					ret.incr();
					return ret.ce;
				}
			}
			
			return null;
		}
		
		void release(String path) {
			synchronized(this) {
				RefcountedCacheElement rce=cache.get(path);
				if(null!=rce) {
					if(rce.decr())
						cache.remove(path);
				}
			}
		}
		
	}
}
