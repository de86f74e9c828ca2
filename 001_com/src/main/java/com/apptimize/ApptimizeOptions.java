package com.apptimize;

/**
 * Additional options for Apptimize.
 */
public class ApptimizeOptions {

  private Long updateMetaDataTimeout = null;
  private boolean developerModeDisabled = false;
  private String deviceName = null;

  /**
   * Returns the update metadata timeout associated with this
   * {@link ApptimizeOptions} object.
   *
   * @return The update metadata timeout, or null if none was set
   */
  public Long getUpdateMetaDataTimeout() {
    return updateMetaDataTimeout;
  }

  /**
   * Sets the device name used to identify this device.
   *
   * @param deviceName The name of this device.
   * @return Returns self for calling chained
   */
  public ApptimizeOptions setDeviceName(final String deviceName) {
    this.deviceName = deviceName;
    return this;
  }

  /**
   * Returns the device name used to identify this device.
   *
   * @return The device name used to identify this device.
   */
  public String getDeviceName() {
    return deviceName;
  }

  /**
   * Returns true if Developer Mode is disabled.
   *
   * @return true if Developer Mode is disabled.
   */
  public boolean isDeveloperModeDisabled() {
    return developerModeDisabled;
  }

}
