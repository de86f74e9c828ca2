/*
 * Carries a BnCloudRequest across an Android Parcel. writeToParcel writes protocol name, command,
 * version, message length and bytes, timeout, priority name and identifier, and the private Parcel
 * constructor reads them back in exactly that order, so the two must change together.
 */
package bn.services.cloudproxy;

import android.os.Parcel;
import android.os.Parcelable;

class RequestParcel implements android.os.Parcelable {
	
	public BnCloudRequest request;
	
	@ Override
	public int describeContents() {
		return 0;
	}
		
	public static final Parcelable.Creator CREATOR = new RequestParcelCreator();
	
	public RequestParcel(BnCloudRequest request) {
		this.request = request;
	}
	
	private RequestParcel(Parcel p) {
		RequestArgs args = new RequestArgs();
		
		// valueOf throws if the written name matches no Protocol constant; the same holds for
		// Priority below.
		args.protocol = BnCloudRequest.Protocol.valueOf(p.readString());
		args.command = p.readString();
		args.version = p.readString();
		
		// The length written first sizes the array that readByteArray then fills.
		args.message = new byte[p.readInt()];
		p.readByteArray(args.message);

		args.timeout = p.readLong();
		
		String tmpPriority = p.readString();
		args.priority = BnCloudRequest.Priority.valueOf(tmpPriority);
		
		args.identifier = p.readString();
		
		this.request = new BnCloudRequest(args.protocol, args.command, args.version, args.message, args.timeout, args.priority, args.identifier);
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeString(request.protocol().toString());
		p.writeString(request.command());
		p.writeString(request.version());
		
		p.writeInt(request.message().length);
		p.writeByteArray(request.message());
		
		p.writeLong(request.timeout());
		p.writeString(request.priority().toString());
		p.writeString(request.identifier());
	}
}
