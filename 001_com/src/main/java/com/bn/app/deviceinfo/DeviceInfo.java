/*
 * Exposes device ID, model number, private key hash, operating mode and MSV values as static
 * native methods from the bndeviceinfo library, loaded once at class initialization.
 */
package com.bn.app.deviceinfo;

public class DeviceInfo {

    static
    {
        System.loadLibrary ("bndeviceinfo");
    }

    public static final native String getDeviceId( );

    public static final native String getModelNumber( );
    public static final native String getPrivateKeyHash( );
    public static final native String getOperatingMode( );
    public static final native String getMsvValue( );
}
