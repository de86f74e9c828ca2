/*
 * Carries one BnCloudRequest through an Android Parcel: writeToParcel flattens its seven fields in
 * a fixed order, and CREATOR rebuilds a new request by reading them back in that same order
 * through the private constructor and readFromParcel. Reading is purely positional, so both
 * methods must change together.
 */
package com.bn.cloud;

import android.os.Parcel;
import android.os.Parcelable;

// arg parcel to transmit across the wire
class RequestParcel implements Parcelable
{
    public static final Parcelable.Creator<RequestParcel> CREATOR =
            new Parcelable.Creator<RequestParcel>()
            {
                @Override
                public RequestParcel createFromParcel(Parcel parcel)
                {
                    return new RequestParcel(parcel);
                }
                
                @Override
                public RequestParcel[] newArray(int size)
                {
                    return new RequestParcel[size];
                }
            };
    
    @Override
    public int describeContents()
    {
        // Zero, because nothing in the flattened form is a file descriptor.
        return 0;
    }
    
    public BnCloudRequest request;
    public void readFromParcel(Parcel parcel)
    {
        RequestArgs args = new RequestArgs();
        // Both enums are read back with valueOf, which throws on a name it does not know. Both
        // ends need the same Protocol and Priority constants, and toString must yield the constant
        // name.
        args.protocol = BnCloudRequest.Protocol.valueOf(parcel.readString());
        args.command = parcel.readString();
        args.version = parcel.readString();
        // The writer puts an explicit int length before writeByteArray. The array is sized from
        // that length so that readByteArray can fill it.
        args.message = new byte[parcel.readInt()];
        parcel.readByteArray(args.message);
        args.timeout = parcel.readLong();
        args.priority = BnCloudRequest.Priority.valueOf(parcel.readString());
        args.identifier = parcel.readString();
        this.request = new BnCloudRequest
        (args.protocol, args.command, args.version,
                args.message, args.timeout, args.priority, args.identifier);
    }
    
    @Override
    public void writeToParcel(Parcel parcel, final int flags)
    {
        parcel.writeString(request.protocol().toString());
        parcel.writeString(request.command());
        parcel.writeString(request.version());
        // message() must be non-null, because its length is read here.
        parcel.writeInt(request.message().length);
        parcel.writeByteArray(request.message());
        parcel.writeLong(request.timeout());
        parcel.writeString(request.priority().toString());
        parcel.writeString(request.identifier());
    }
    
    private RequestParcel(Parcel parcel) { readFromParcel(parcel); }
    
    public RequestParcel(BnCloudRequest request) { this.request = request; }
    
}
