package com.bn.updateService.gbp;

public final class UPSResponse {
  public static void internalForceInit() {
  }
  /**
   * Lite protobuf message. status_code is required, and status_string and current_version are
   * optional.
   */
  public static final class StatusRequestV1 extends
      com.google.protobuf.GeneratedMessageLite<StatusRequestV1, StatusRequestV1.Builder> {
    // Use StatusRequestV1.newBuilder() to construct.
    private StatusRequestV1() {
    }

    private static final StatusRequestV1 defaultInstance;
    public static StatusRequestV1 getDefaultInstance() {
      return defaultInstance;
    }

    // One has-bit per field: 1 for status_code, 2 for status_string, 4 for current_version.
    private int bitField0_;

    // required int32 status_code = 1;
    private int statusCode_ = 0;
    public boolean hasStatusCode() { return (bitField0_ & 0x1) != 0; }
    public int getStatusCode() { return statusCode_; }

    // optional string status_string = 2;
    private java.lang.String statusString_ = "";
    public boolean hasStatusString() { return (bitField0_ & 0x2) != 0; }
    public java.lang.String getStatusString() { return statusString_; }

    // optional string current_version = 3;
    private java.lang.String currentVersion_ = "";
    public boolean hasCurrentVersion() { return (bitField0_ & 0x4) != 0; }
    public java.lang.String getCurrentVersion() { return currentVersion_; }

    public static com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder newBuilder() {
      return defaultInstance.createBuilder();
    }
    public static com.bn.updateService.gbp.UPSResponse.StatusRequestV1.Builder newBuilder(com.bn.updateService.gbp.UPSResponse.StatusRequestV1 prototype) {
      return defaultInstance.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.bn.updateService.gbp.UPSResponse.StatusRequestV1, Builder> {
      // Construct using com.bn.updateService.gbp.UPSResponse.StatusRequestV1.newBuilder()
      private Builder() {
        super(defaultInstance);
      }

      // required int32 status_code = 1;
      public Builder setStatusCode(int value) {
        copyOnWrite();
        instance.bitField0_ |= 0x1;
        instance.statusCode_ = value;
        return this;
      }

      // optional string status_string = 2;
      public Builder setStatusString(java.lang.String value) {
        // Null is rejected, so a has-flag never sits beside a null value.
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.bitField0_ |= 0x2;
        instance.statusString_ = value;
        return this;
      }

      // optional string current_version = 3;
      public Builder setCurrentVersion(java.lang.String value) {
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.bitField0_ |= 0x4;
        instance.currentVersion_ = value;
        return this;
      }
    }

    private byte memoizedIsInitialized = 2;
    private static volatile com.google.protobuf.Parser<StatusRequestV1> parser;

    /**
     * The runtime reads, writes, sizes and checks the message from the field table below. build()
     * throws if status_code was never set; buildPartial() skips this check. Unknown fields are kept.
     */
    @Override
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new StatusRequestV1();
        case NEW_BUILDER:
          return new Builder();
        case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "bitField0_", "statusCode_", "statusString_", "currentVersion_",
          };
          // Three fields numbered 1 to 3, one of them required: status_code a required int32
          // (has-bit 0), then two optional strings (has-bits 1 and 2).
          java.lang.String info =
              "\u0001\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0001\u0001\u1504\u0000\u0002"
              + "\u1008\u0001\u0003\u1008\u0002";
          return newMessageInfo(defaultInstance, info, objects);
        }
        case GET_DEFAULT_INSTANCE:
          return defaultInstance;
        case GET_PARSER: {
          com.google.protobuf.Parser<StatusRequestV1> p = parser;
          if (p == null) {
            synchronized (StatusRequestV1.class) {
              p = parser;
              if (p == null) {
                p = new DefaultInstanceBasedParser<StatusRequestV1>(defaultInstance);
                parser = p;
              }
            }
          }
          return p;
        }
        case GET_MEMOIZED_IS_INITIALIZED:
          return memoizedIsInitialized;
        case SET_MEMOIZED_IS_INITIALIZED:
          memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
          return null;
      }
      throw new UnsupportedOperationException();
    }

    static {
      defaultInstance = new StatusRequestV1();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          StatusRequestV1.class, defaultInstance);
      com.bn.updateService.gbp.UPSResponse.internalForceInit();
    }
  }


}
