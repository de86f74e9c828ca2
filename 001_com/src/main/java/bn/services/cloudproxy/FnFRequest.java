/*
 * Holds the fields of a cloud request in a RequestArgs and converts them to and from the byte
 * array that FnFDBHelper keeps in its request column. externalize uses DataOutputStream to write,
 * in order, the protocol ordinal, the command and version as modified UTF-8, the timeout, the
 * priority ordinal, the message length and the message bytes. internalize reads them back in the
 * same order and maps the ordinals back to enum constants. request() rebuilds a BnCloudRequest
 * from the held fields.
 */
package bn.services.cloudproxy;

import android.util.Log;

import bn.ereader.config.CloudRequestSvcConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class FnFRequest implements Serializable {

	private static final boolean	VRB = CloudRequestSvcConfig.VRB && CloudRequestSvcConfig.SVC;
	private static final boolean	DBG = CloudRequestSvcConfig.DBG &&
											CloudRequestSvcConfig.SVC;
	private static final boolean	INF = CloudRequestSvcConfig.INF &&
			CloudRequestSvcConfig.SVC;
	
	private static final String TAG = "BnCloudRequestSvc-FnF";
	private RequestArgs		mRequestArgs;
	
	public FnFRequest( BnCloudRequest$Protocol protocol, 
						String	url,
						String	version,
						byte []	message,
						long timeout,
						BnCloudRequest$Priority priority ) {
		mRequestArgs = new RequestArgs( protocol, url, version, message, timeout, priority );
	}
	
	public FnFRequest( BnCloudRequest request ) {
		mRequestArgs = new RequestArgs( request.protocol(), request.command(), request.version(),
						request.message(), request.timeout(), request.priority() );
	}

	public static byte[] externalize( FnFRequest req ) {
		byte[]		barr = null;
		
		try {
			ByteArrayOutputStream	baos = new ByteArrayOutputStream();
			DataOutputStream dataOs = new DataOutputStream( baos );
			
			// The field order must match internalize exactly. For example, command "abc", version
			// "1" and a 3-byte message give 4 + 5 + 3 + 8 + 4 + 4 + 3 = 31 bytes, since each
			// writeUTF adds a 2-byte length.
			dataOs.writeInt( req.protocol().ordinal() );
			// writeUTF throws UTFDataFormatException, an IOException, when the encoded string
			// exceeds 65535 bytes, which makes externalize return null; a null command or version
			// throws NullPointerException, which is not caught here.
			dataOs.writeUTF( req.command() );
			dataOs.writeUTF(req.version() );
			dataOs.writeLong( req.timeout() );
			dataOs.writeInt( req.priority().ordinal() );
			dataOs.writeInt( req.message().length );
			dataOs.write( req.message(), 0, req.message().length );
			
			barr = baos.toByteArray();
		} catch ( IOException e ) {
			if ( VRB ) { Log.e( TAG, "Exception in externalize", e ); }
		}
		
		return barr;
	}
	
	private static BnCloudRequest$Priority getPriority( int ordinal ) {
		BnCloudRequest$Priority		pri;
		
		// Ordinals are what is stored, so reordering the Priority constants would change how
		// existing rows decode; any ordinal other than DEFAULT or HIGH decodes as UNKNOWN.
		if ( ordinal == BnCloudRequest$Priority.DEFAULT.ordinal() ) {
			pri = BnCloudRequest$Priority.DEFAULT;
		} else if ( ordinal == BnCloudRequest$Priority.HIGH.ordinal() ) {
			pri = BnCloudRequest$Priority.HIGH;
		} else {
			pri = BnCloudRequest$Priority.UNKNOWN;
		}
		
		return pri;
	}
	
	private static BnCloudRequest$Protocol getProtocol( int ordinal ) {
		BnCloudRequest$Protocol		prot;
		
		// Only GPB is recognized; every other stored ordinal decodes as UNKNOWN.
		if ( ordinal == BnCloudRequest$Protocol.GPB.ordinal() ) {
			prot = BnCloudRequest$Protocol.GPB;
		} else {
			prot = BnCloudRequest$Protocol.UNKNOWN;
		}
		
		return prot;
	}
	
	public static FnFRequest internalize( byte[] barr ) {
		FnFRequest		req = null;

		try {
			ByteArrayInputStream	bais = new ByteArrayInputStream( barr );
			DataInputStream			dataIs = new DataInputStream( bais );
			
			// A blob that ends early makes one of these reads throw EOFException, an IOException,
			// so the method returns null.
			int		protocol = dataIs.readInt();
			String	url = dataIs.readUTF();
			String	version = dataIs.readUTF();
			long	timeout = dataIs.readLong();
			int		priority = dataIs.readInt();
			int		messageLen = dataIs.readInt();
			byte[]	msg = new byte[messageLen];
			// If the blob holds fewer than messageLen bytes after the header, read fills only
			// those and the rest of msg stays zero.
			dataIs.read( msg );
			
			req = new FnFRequest( getProtocol( protocol ), url, version, msg, timeout, getPriority( priority ) );
			
			if ( VRB ) { Log.v( TAG, req.toString() ); }
			
		} catch ( IOException e ) {

			if ( VRB ) { Log.e( TAG, "Exception in internalize", e ); }
		}
		
		return req;
	}
	
	public String command() {
		return mRequestArgs.command;
	}
	
	public byte[] message() {
		return mRequestArgs.message;
	}

	public BnCloudRequest$Priority priority() {
		return mRequestArgs.priority;
	}
	
	public BnCloudRequest$Protocol protocol() {
		return mRequestArgs.protocol;
	}
	
	/**
	 * Builds a new BnCloudRequest on every call from the held fields.
	 */
	public BnCloudRequest request() {
		return new BnCloudRequest( mRequestArgs.protocol, mRequestArgs.command, mRequestArgs.version, mRequestArgs.message,
									mRequestArgs.timeout, mRequestArgs.priority );
	}
	
	public long timeout() {
		return mRequestArgs.timeout;
	}

	@Override
	public String toString() {
		return new StringBuffer("FnFRequest:\n")
				.append("\tProtocol: ").append( mRequestArgs.protocol).append('\n')
				.append("\tCommand: ").append( mRequestArgs.command).append('\n')
				.append("\tVersion: ").append( mRequestArgs.version).append('\n')
				.append("\tTimeout: ").append( mRequestArgs.timeout).append('\n')
				.append("\tPriority: ").append( mRequestArgs.priority).append('\n')
				.append("\tMessage: ").append( mRequestArgs.message)
				.toString();
	}

	public String version() {
		return mRequestArgs.version;
	}

}
