/*
 * Holds note text built up in pieces, with a source id and a nullable timestamp.
 */
package com.bn.nook.reader.model;

public class DrpNote {
  private String mText;
  private String mSourceId;
  private Long mTimestamp;

  /**
   * The first call stores the text as given, and later calls concatenate, so appending "a" then
   * "b" gives "ab".
   */
  public void appendText(String text) {
    if (mText == null) {
      mText = text;
    } else {
      mText = mText + text;
    }
  }

  public String getSourceId() {
    return mSourceId;
  }

  public String getText() {
    return mText;
  }

  public void setSourceId(String sourceId) {
    mSourceId = sourceId;
  }

  public Long getTimestamp() {
    return mTimestamp;
  }

  public void setTimestamp(Long ts) {
    mTimestamp = ts;
  }
}
