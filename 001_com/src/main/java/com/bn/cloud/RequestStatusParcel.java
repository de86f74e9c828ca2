/*
 * Holds the outcome of one request (its id, an integer error code and an identifier) and moves it
 * through a Parcel in the order id, code, identifier. Callers test for success with isOk, which is
 * true only when the error code is 0.
 */
package com.bn.cloud;

import android.os.Parcel;
import android.os.Parcelable;

// result parcel to transmit across the wire
class RequestStatusParcel implements Parcelable
{
    public static final Parcelable.Creator<RequestStatusParcel> CREATOR =
            new Parcelable.Creator<RequestStatusParcel>()
            {
                @Override
                public RequestStatusParcel createFromParcel(Parcel parcel)
                {
                    return new RequestStatusParcel(parcel);
                }
                
                @Override
                public RequestStatusParcel[] newArray(int size)
                { return new RequestStatusParcel[size]; }
            };
    
    @Override public int describeContents() { return 0; }
    
    /**
     * These field defaults describe an unfilled status: an invalid id and a non-zero code, so isOk
     * is false.
     */
    public long id = BnCloudRequestSvcManager.INVALID_REQUEST_ID;
    public int errorCode = -1000;
    public String identifier = null;
    
    public void readFromParcel(Parcel parcel)
    {
        // Must mirror writeToParcel: a long, then an int, then a string.
        this.id = parcel.readLong();
        this.errorCode = parcel.readInt();
        this.identifier = parcel.readString();
    }
    
    @Override
    public void writeToParcel(Parcel parcel, final int flags)
    {
        parcel.writeLong(this.id);
        parcel.writeInt(this.errorCode);
        parcel.writeString(this.identifier);
    }
    
    private RequestStatusParcel(Parcel parcel) { readFromParcel(parcel); }
    
    public RequestStatusParcel(long id, int errorCode, String identifier)
    {
        this.id = id;
        this.errorCode = errorCode;
        this.identifier = identifier;
    }
    
    public boolean isOk() { return this.errorCode == 0; }
    
    @Override
    public String toString()
    {
        // Example output: RequestStatusParcel[id= 7 ok= true errorCode= 0 identifier= abc].
        StringBuilder builder = new StringBuilder();
        builder.append(RequestStatusParcel.class.getSimpleName());
        builder.append("[id= ").append(this.id);
        builder.append(" ok= ").append(this.isOk()? true : false);
        builder.append(" errorCode= ").append(this.errorCode);
        builder.append(" identifier= ").append(this.identifier);
        builder.append("]");
        return builder.toString();
    }
}
