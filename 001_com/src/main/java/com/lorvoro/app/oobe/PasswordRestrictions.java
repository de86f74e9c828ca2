package com.lorvoro.app.oobe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Owns the password restriction regex. It also keeps the message with the regex so that
 * the system is flexible.
 */
public class PasswordRestrictions implements Parcelable {
  /**
   * Both fields may be null after a round trip through a parcel, since readString returns whatever
   * was written.
   */
  public String mMessage;
  public String mRegex;

  public PasswordRestrictions(String message, String regex) {
    mMessage = message;
    mRegex = regex;
  }

  /** Restores the restrictions from a parcel. */
  public PasswordRestrictions(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    // Nothing in here is a file descriptor, so no special content flags.
    return 0;
  }

  @Override
  public String toString() {
    // Returns only the message, so lists or logs show the message text, not the regex.
    return mMessage;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match readFromParcel: message first, then regex.
    dest.writeString(mMessage);
    dest.writeString(mRegex);
  }

  private void readFromParcel(Parcel in) {
    mMessage = in.readString();
    mRegex = in.readString();
  }

  public static final Parcelable.Creator CREATOR
      = new Parcelable.Creator() {
    @Override
    public PasswordRestrictions createFromParcel(Parcel in) {
      return new PasswordRestrictions(in);
    }

    @Override
    public PasswordRestrictions[] newArray(int size) {
      return new PasswordRestrictions[size];
    }
  };

} // end PasswordRestrictions
