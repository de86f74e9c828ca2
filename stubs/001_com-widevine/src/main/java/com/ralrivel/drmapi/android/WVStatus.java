// Stand-in for the Widevine DRM engine's status codes, with the codes that its callers name.
package com.ralrivel.drmapi.android;

public enum WVStatus {
    OK, NotInitialized, AlreadyInitialized, CantConnectToMediaServer, BadMedia, CantConnectToDrmServer, NotLicensed,
    LicenseDenied, LostConnection, LicenseExpired, AssetExpired, NotLicensedByRegion, LicenseRequestLimitReached, BadURL,
    FileNotPresent, NotRegistered, AlreadyRegistered, NotPlaying, AlreadyPlaying, FileSystemError, AssetDBWasCorrupted,
    MandatorySettingAbsent, SystemCallError
}
