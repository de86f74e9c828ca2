/*
 * Stores a source id, a timestamp and text that can be built up in pieces.
 */
package com.bn.nook.drpcommon.model;

public class Note 
{
   private String mSourceId;
   private String mText;
   private Long mTimestamp;
   
   /**
    * The first piece is stored as it is and later pieces are concatenated onto it, so the text
    * stays null until something is appended.
    */
   public void appendText(String newText) 
   {
       if (mText == null) {
           mText = newText;
       } else {
           mText += newText;
       }
   }
   
   public String getSourceId() { return mSourceId;}
   
   public String getText() {return mText;}
   
   public void setSourceId(String sourceId) { mSourceId = sourceId;}

    public Long getTimestamp() { return mTimestamp; }

    public void setTimestamp(Long timestamp) { mTimestamp = timestamp; }
}
