/*
 * Carries the details of one download request across process boundaries as a Parcelable: id,
 * source Uri, destination file, title, network and notification settings, and an optional
 * description and notification title. writeToParcel and the private Parcel constructor must write
 * and read the fields in exactly the same order. Equality and hash codes depend only on the id,
 * Uri and title.
 */
package com.landarix.nabi.app;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public final class DownloadManager$Request implements Parcelable
{
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator<DownloadManager$Request>() {
    public DownloadManager$Request createFromParcel(Parcel in) {
      return new DownloadManager$Request(in, (byte) 0);
    }

    public DownloadManager$Request[] newArray(int size) {
      return new DownloadManager$Request[size];
    }
  };

  private long downloadId;

  private Uri uri;
  private File destinationFile;
  private String title;
  private int allowedNetworkTypes;
  private int notificationVisibility;

  private CharSequence notificationTitle;
  private CharSequence description;

  private DownloadManager$Request(Parcel in)
  {
    this.downloadId = in.readLong();

    this.uri = Uri.parse(in.readString());
    this.destinationFile = new File(in.readString());

    this.title = in.readString();
    this.allowedNetworkTypes = in.readInt();
    this.notificationVisibility = in.readInt();
    // Each optional text field is preceded by an int flag; zero means the field was null and
    // nothing else follows for it, so it stays null here.
    if (in.readInt() != 0)
      this.description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    if (in.readInt() != 0)
      this.notificationTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
  }

  DownloadManager$Request(Parcel in, byte unused)
  {
    this(in);
  }

  public boolean equals(Object object) {
    if (object == this)
      return true;
    if ((object == null) || (object.getClass() != getClass()))
      return false;
    DownloadManager$Request that = (DownloadManager$Request)object;
    return (this.downloadId == that.downloadId) && (this.uri.equals(that.uri)) && 
      (this.title.equals(that.title));
  }

  public int describeContents()
  {
    return 0;
  }

  public int hashCode() {
    int result = 7;
    // Folds the upper 32 bits of the id into the lower ones before the int cast, since >> binds
    // tighter than ^.
    result = 31 * result + (int)(this.downloadId ^ this.downloadId >> 32);
    result = 31 * result + this.uri.hashCode();
    result = 31 * result + this.title.hashCode();
    return result;
  }

  /**
   * Writes fields in the order the Parcel constructor reads them; changing one side alone shifts
   * every later read.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeLong(this.downloadId);

    dest.writeString(this.uri.toString());
    dest.writeString(this.destinationFile.toString());

    dest.writeString(this.title);
    dest.writeInt(this.allowedNetworkTypes);
    dest.writeInt(this.notificationVisibility);
    if (this.description == null) {
      dest.writeInt(0);
    }
    else {
      dest.writeInt(1);
      TextUtils.writeToParcel(this.description, dest, 0);
    }

    if (this.notificationTitle == null) {
      dest.writeInt(0);
    }
    else {
      dest.writeInt(1);
      TextUtils.writeToParcel(this.notificationTitle, dest, 0);
    }
  }
}
