/*
 * Carries login credentials between Android components as a Parcelable: an email and password, a
 * uid with its signature and signature timestamp, and a provider, previous uid, client and login
 * mode. writeToParcel flattens the nine fields, and CREATOR rebuilds them through the Parcel
 * constructor. Both walk the fields in the same fixed order, so adding or reordering a field means
 * changing both together. Fields not given to a constructor keep their empty-string defaults.
 */
package com.bn.authentication;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialLoginData implements Parcelable {

  /**
   * Every field starts as an empty string, so a getter returns "" rather than null for anything
   * never set, unless null was passed in or read back from a Parcel.
   */
  String mEmail = "";
  String mPassword = "";
  String mUid = "";
  String mUidSignature = "";
  String mUidSignatureTimestamp = "";
  String mProvider = "";
  String mPrevUid = "";
  String mClient = "";
  String mLoginMode = "";

  /**
   * Reads the nine strings in exactly the order writeToParcel writes them; any mismatch would
   * shift every later value into the wrong field. A field written as null comes back as null, not
   * as the "" default.
   */
  public SocialLoginData(Parcel in) {
    mEmail = in.readString();
    mPassword = in.readString();
    mUid = in.readString();
    mUidSignature = in.readString();
    mUidSignatureTimestamp = in.readString();
    mProvider = in.readString();
    mPrevUid = in.readString();
    mClient = in.readString();
    mLoginMode = in.readString();
  }

  public SocialLoginData(String email, String password) {
    mEmail = email;
    mPassword = password;
  }

  /**
   * Signature-based form; email and password stay "" here.
   */
  public SocialLoginData(String uId, String uIdSignature,
          String uIdSignatureTimestamp) {
    mUid = uId;
    mUidSignature = uIdSignature;
    mUidSignatureTimestamp = uIdSignatureTimestamp;
  }

  public SocialLoginData(String email, String password, String uId,
          String uIdSignature, String uIdSignatureTimestamp) {
    mEmail = email;
    mPassword = password;
    mUid = uId;
    mUidSignature = uIdSignature;
    mUidSignatureTimestamp = uIdSignatureTimestamp;
  }

  /**
   * Set the email address
   * 
   * @param email Account email address
   */
  public void setEmail(String email) {
    mEmail = email;
  }

  /**
   * Set the password associated with the account
   * 
   * @param password Account password
   */
  public void setPassword(String password) {
    mPassword = password;
  }


  /**
   * Expose the email address
   */
  public String getEmail() {
    return mEmail;
  }

  /**
   * Expose the password associated with the account
   */
  public String getPassword() {
    return mPassword;
  }

  /**
   * Expose the uid
   */
  public String getUid() {
    return mUid;
  }

  /**
   * Expose the uidSignature
   */
  public String getUidSignature() {
    return mUidSignature;
  }

  /**
   * Expose the timestamp accompanying the uidSignature
   */
  public String getUidSignatureTimestamp() {
    return mUidSignatureTimestamp;
  }

  /**
   * Provider, previous uid, client and login mode have no constructor parameter; they are filled
   * only through their setters or when read from a Parcel.
   */
  public String getProvider() {
    return mProvider;
  }

  public String getPrevUid() {
    return mPrevUid;
  }

  public String getClient() {
    return mClient;
  }

  public void setProvider(String provider) {
    mProvider = provider;
  }

  public void setPrevUid(String prevUid) {
    mPrevUid = prevUid;
  }

  public void setClient(String client) {
    mClient = client;
  }

  public String getLoginMode() {
    return mLoginMode;
  }

  public void setLoginMode(String mode) {
    mLoginMode = mode;
  }

  public static final Parcelable.Creator<SocialLoginData> CREATOR = new Parcelable.Creator<SocialLoginData>() {
    @Override
    public SocialLoginData createFromParcel(Parcel in) {
      return new SocialLoginData(in);
    }

    @Override
    public SocialLoginData[] newArray(int size) {
      return new SocialLoginData[size];
    }
  };

  @Override
  public int describeContents() {
    // 0 declares that the parcelled content holds no file descriptors or other special objects.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flag) {
    // The flag argument is ignored; each field is written as a plain string, and null is allowed.
    out.writeString(mEmail);
    out.writeString(mPassword);
    out.writeString(mUid);
    out.writeString(mUidSignature);
    out.writeString(mUidSignatureTimestamp);
    out.writeString(mProvider);
    out.writeString(mPrevUid);
    out.writeString(mClient);
    out.writeString(mLoginMode);
  }

}
