/*
 * Declares one operation that supplies the device's serial as a string.
 */
package com.lorvoro.lib.nookinterfaces;

public interface DevicePolicy {
    String getDeviceSerial();
}
