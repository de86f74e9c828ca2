/*
 * Reports a request's outcome across a Parcel as id, error code and identifier, written and read
 * in that order; completeRequest2 in Request builds one for each response it sends.
 */
package bn.services.cloudproxy;

import android.os.Parcel;
import android.os.Parcelable;

class RequestStatusParcel implements android.os.Parcelable {
	public long id = 0;
	public int errorCode = -1000;
	public String identifier = null;
	
	@ Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new SearchSession();
	
	public RequestStatusParcel(long id, int errorCode, String identifier) {
		this.id = id;
		this.errorCode = errorCode;
		this.identifier = identifier;
	}
	
	private RequestStatusParcel(Parcel p) {
		this.id = p.readLong();
		this.errorCode = p.readInt();
		this.identifier = p.readString();
	}
	
	/**
	 * Only code 0 counts as success, so every negative code Request produces reads as a failure.
	 */
	public final boolean isOk()
	{
		return 0 == errorCode;
	}
	
	@ Override
	public String toString() {
		return "RequestStatusParcel[id= " + id + " ok= " + isOk()
				+ " errorCode= " + errorCode
				+ " identifier= " + identifier + "]";
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(id);
		p.writeInt(errorCode);
		p.writeString(identifier);
	}
}
