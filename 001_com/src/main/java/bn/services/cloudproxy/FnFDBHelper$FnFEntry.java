/*
 * Snapshot of one queue row, pairing its id and attempt count with the request decoded from it.
 * The constructor writes the stored hash back into that request, so req must not be null.
 */
package bn.services.cloudproxy;

public class FnFDBHelper$FnFEntry {
	private int	mAttempts;
	private long	mId;
	private BnCloudRequest	mRequest;
	
	public FnFDBHelper$FnFEntry( long id, int attempts, long hash, BnCloudRequest req ) {
		mId = id;
		mAttempts = attempts;
		mRequest = req;
		mRequest.setHash( hash );
	}
	
	public int getAttempts() {
		return mAttempts;
	}

	public long getId() {
		return mId;
	}
	
	public BnCloudRequest request() {
		return mRequest;
	}
	
	@Override
	public String toString() {
		StringBuffer	buff = new StringBuffer( "FnFEntry:\n" ); 
		
		buff.append( "\tId: " ).append( mId ).append( '\n' );
		buff.append( "\tAttempts: " ).append( mAttempts ).append( '\n' );
		buff.append( "\tRequest: " ).append( mRequest.toString() );
		
		return buff.toString();
	}
}
