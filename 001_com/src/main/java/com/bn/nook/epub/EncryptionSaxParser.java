package com.bn.nook.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** This SAX parser does two things. First, it allows the
 *  documents parsed off to fill in the
 *  {@link com.bn.nook.epub.EncryptionSaxParser.IEncryptionDataSink
 *  IEncryptionDataSink} that's passed in by the caller. Second, if
 *  a parse error occurs, even though some information may have been
 *  correctly parsed, the exception is passed on to the caller.
 */
public final class EncryptionSaxParser {
	/** Here for passing data between the SAX parsing "engine" and the rest of
	 *  the system
	 */
	public interface IEncryptionDataSink {
		/** Enough parameterized goodness to allow an {@link ItemEncryptionInfo}
		 *  to be constructed.
		 * 
		 * @param URI as from encryption.xml
		 * @param algorithm as from encryption.xml
		 * @param resource as from encryption.xml
		 */
		public void put(String URI,String algorithm,String resource);
	}
	
	private final static class Handler extends DefaultHandler {
		private String resource;
		private String URI;
		private String algorithm;
		private StringBuilder resourceBuilder;
		private String xpath;
		private final IEncryptionDataSink sink;
		
		Handler(IEncryptionDataSink s) {
		    	resource=null;
		    	URI=null;
		    	algorithm=null;
		    	resourceBuilder=null;
			xpath="";
			sink=s;
		}
		
		@Override
		public void startElement(String uri,
					 String localName,
					 String qname,
					 Attributes attr) throws SAXException {
			/* Hash up the encounter XPath */
			xpath+="/"+qname;
			
			/* Now, in order of encounter... */
			if("/encryption/EncryptedData/CipherData/CipherReference".equals(xpath)) {
			    	URI=attr.getValue("URI");
			} else if("/encryption/EncryptedData/EncryptionMethod".equals(xpath)) {
			    	algorithm=attr.getValue("Algorithm");
			} else if("/encryption/EncryptedData/KeyInfo/resource".equals(xpath)) {
				resourceBuilder=new StringBuilder();
			}
		}
		
		@Override
		public void endElement(String uri,
					String localName,
					String qname) throws SAXException {
			/* See if this is the end of the certain elements */
			if("/encryption/EncryptedData/KeyInfo/resource".equals(xpath)) {
			    	resource=resourceBuilder.toString();
			    	resourceBuilder=null;
			} else if("/encryption/EncryptedData".equals(xpath)) {
				sink.put(URI,algorithm,resource);

				resource=null;
			    	URI=null;
			    	algorithm=null;
			}
			
			/* Trim down the XPath */
			xpath=xpath.substring(0,xpath.lastIndexOf('/'));
		}

		@Override
		public void characters(char[] ch,int start,int length) throws SAXException {
			if(null!=resourceBuilder) resourceBuilder.append(ch,start,length);
		}

		/* External entities and DTDs are never loaded; they resolve to nothing */
		@Override
		public InputSource resolveEntity(String publicId,String systemId) {
			return new InputSource(new StringReader(""));
		}
	}

	/** Parses the stream serially, filling in the sink with what is 
	 *  hopefully valuable data. A failure to parse the stream will
	 *  produce errors; anything already put into the sink is left there.
	 * 
	 * @param stream The InputStream to read from which must contain valid
	 *                XML.
         *            It is the responsibility of the caller to close the stream.
	 * @param sink Required peer through which we can put the valuable bits we unearth.
	 * @throws ParserConfigurationException If internal machinery has problems while serially
	 *                                      parsing the stream.
	 * @throws SAXException If the parser finds problems with the document that it
	 *                      considers fundamental
	 * @throws IOException Pretty darned self-explanatory
	 */
	public static void parse(InputStream stream,
				 IEncryptionDataSink sink) throws ParserConfigurationException,
							          SAXException,
							          IOException {
		final SAXParserFactory spf=SAXParserFactory.newInstance();
		final SAXParser parser=spf.newSAXParser();
		
		parser.parse(stream,new Handler(sink));
	}
}
