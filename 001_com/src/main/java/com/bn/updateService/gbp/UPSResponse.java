package com.bn.updateService.gbp;

public final class UPSResponse {
  public static void internalForceInit() {
  }
  /**
   * Lite protobuf message. status_code is required, and status_string and current_version are
   * optional.
   */
  public static final class StatusRequestV1 extends
      com.google.protobuf.GeneratedMessageLite {
    // Use StatusRequestV1.newBuilder() to construct.
    private StatusRequestV1() {
      initFields();
    }
    /**
     * Builds the default instance without initFields(). The static block calls initFields()
     * afterwards.
     */
    private StatusRequestV1(boolean noInit) {}
    
    private static final StatusRequestV1 defaultInstance;
    public static StatusRequestV1 getDefaultInstance() {
      return defaultInstance;
    }
    
    @Override
    public StatusRequestV1 getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    // required int32 status_code = 1;
    private boolean hasStatusCode;
    private int statusCode_ = 0;
    public boolean hasStatusCode() { return hasStatusCode; }
    public int getStatusCode() { return statusCode_; }
    
    // optional string status_string = 2;
    private boolean hasStatusString;
    private java.lang.String statusString_ = "";
    public boolean hasStatusString() { return hasStatusString; }
    public java.lang.String getStatusString() { return statusString_; }
    
    // optional string current_version = 3;
    private boolean hasCurrentVersion;
    private java.lang.String currentVersion_ = "";
    public boolean hasCurrentVersion() { return hasCurrentVersion; }
    public java.lang.String getCurrentVersion() { return currentVersion_; }
    
    @Override
    public final boolean isInitialized() {
      // Only status_code is required. The strings may be absent.
      if (!hasStatusCode) return false;
      return true;
    }
    
    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the memoized size before any bytes are written.
      getSerializedSize();
      if (hasStatusCode()) {
        output.writeInt32(1, getStatusCode());
      }
      if (hasStatusString()) {
        output.writeString(2, getStatusString());
      }
      if (hasCurrentVersion()) {
        output.writeString(3, getCurrentVersion());
      }
    }
    
    /**
     * -1 means not computed yet. Any other value is returned as is.
     */
    private int memoizedSerializedSize = -1;
    @Override
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (hasStatusCode()) {
        // Example: status_code 200 takes 3 bytes, 1 for the tag and 2 for the varint. A negative
        // value takes 11 bytes, because int32 is sign-extended to 10 varint bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, getStatusCode());
      }
      if (hasStatusString()) {
        // Example: "1.2" takes 5 bytes: the tag, the length, then 3 UTF-8 bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(2, getStatusString());
      }
      if (hasCurrentVersion()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(3, getCurrentVersion());
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    public static com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder newBuilder() { return Builder.create(); }
    @Override
    public com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder newBuilderForType() { return newBuilder(); }
    public static com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder newBuilder(com.bn.updateService.gbp.UPSResponse.StatusRequestV1 prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    @Override
    public com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder toBuilder() { return newBuilder(this); }
    
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.bn.updateService.gbp.UPSResponse.StatusRequestV1, Builder> {
      // Construct using com.bn.updateService.gbp.UPSResponse.StatusRequestV1.newBuilder()
      private Builder() {}
      
      private com.bn.updateService.gbp.UPSResponse.StatusRequestV1 result;
      
      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new com.bn.updateService.gbp.UPSResponse.StatusRequestV1();
        return builder;
      }
      
      @Override
      protected com.bn.updateService.gbp.UPSResponse.StatusRequestV1 internalGetResult() {
        return result;
      }
      
      @Override
      public com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder clear() {
        // result is null after build(), so the builder is single-use and this reports misuse.
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new com.bn.updateService.gbp.UPSResponse.StatusRequestV1();
        return this;
      }
      
      @Override
      public com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder clone() {
        // Copies only fields whose has-flag is set.
        return create().mergeFrom(result);
      }
      
      @Override
      public boolean isInitialized() {
        return result.isInitialized();
      }
      
      @Override
      public com.bn.updateService.gbp.UPSResponse.StatusRequestV1 build() {
        // Throws if status_code was never set. buildPartial() skips this check.
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      @Override
      public com.bn.updateService.gbp.UPSResponse.StatusRequestV1 buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        com.bn.updateService.gbp.UPSResponse.StatusRequestV1 returnMe = result;
        // Dropping the reference means later setters cannot change the returned message. They
        // throw NullPointerException instead.
        result = null;
        return returnMe;
      }
      
      @Override
      public com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder mergeFrom(com.bn.updateService.gbp.UPSResponse.StatusRequestV1 other) {
        // The default instance has no fields set, so merging it changes nothing.
        if (other == com.bn.updateService.gbp.UPSResponse.StatusRequestV1.getDefaultInstance()) return this;
        if (other.hasStatusCode()) {
          setStatusCode(other.getStatusCode());
        }
        if (other.hasStatusString()) {
          setStatusString(other.getStatusString());
        }
        if (other.hasCurrentVersion()) {
          setCurrentVersion(other.getCurrentVersion());
        }
        return this;
      }
      
      @Override
      public Builder mergeFrom(com.google.protobuf.CodedInputStream input,
                               com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                               throws java.io.IOException {
        while (true) {
          // Each tag is the field number shifted left 3 bits, ORed with the wire type. 8 is field
          // 1 varint, 18 is field 2 length-delimited, and 26 is field 3 length-delimited.
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 means the input has ended.
            case 0:
              return this;
            default: {
              // Unknown fields are skipped. A false result ends this message.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                return this;
              }
              break;
            }
            case 8: {
              setStatusCode(input.readInt32());
              break;
            }
            case 18: {
              setStatusString(input.readString());
              break;
            }
            case 26: {
              setCurrentVersion(input.readString());
              break;
            }
          }
        }
      }
      
      
      // required int32 status_code = 1;
      public Builder setStatusCode(int value) {
        result.hasStatusCode = true;
        result.statusCode_ = value;
        return this;
      }
      
      // optional string status_string = 2;
      public Builder setStatusString(java.lang.String value) {
        // Null is rejected, so a has-flag never sits beside a null value.
        if (value == null) { throw new NullPointerException(); }
        result.hasStatusString = true;
        result.statusString_ = value;
        return this;
      }
      
      // optional string current_version = 3;
      public Builder setCurrentVersion(java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        result.hasCurrentVersion = true;
        result.currentVersion_ = value;
        return this;
      }
    }
    
    static {
      defaultInstance = new StatusRequestV1(true);
      com.bn.updateService.gbp.UPSResponse.internalForceInit();
      defaultInstance.initFields();
    }
  
    private void initFields() {
    }
  }


}
