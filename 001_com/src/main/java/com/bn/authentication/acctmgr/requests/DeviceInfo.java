/*
 * Holds the five identifying strings of a device exactly as given, with no checks. Only serial
 * number, model and build tag have getters, and the build tag is exposed as getBuildNumber.
 * Product source id and software version appear only in toString, which prints all five with their
 * field names.
 */
package com.bn.authentication.acctmgr.requests;

public class DeviceInfo {
    private String mSerialNumber;
    private String mModelNumber;
    private String mProductSourceId;
    private String mSoftwareVersion;
    private String mBuildTag;

    public DeviceInfo( String serialNumber, String modelNumber, String productSourceId, String softwareVersion, String buildTag) {
        mSerialNumber = serialNumber;
        mModelNumber = modelNumber;
        mProductSourceId = productSourceId;
        mSoftwareVersion = softwareVersion;
        mBuildTag = buildTag;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getModel() {
        return mModelNumber;
    }

    public String getBuildNumber() {
        return mBuildTag;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mSerialNumber='" + mSerialNumber + '\'' +
                ", mModelNumber='" + mModelNumber + '\'' +
                ", mProductSourceId='" + mProductSourceId + '\'' +
                ", mSoftwareVersion='" + mSoftwareVersion + '\'' +
                ", mBuildTag='" + mBuildTag + '\'' +
                '}';
    }
}
