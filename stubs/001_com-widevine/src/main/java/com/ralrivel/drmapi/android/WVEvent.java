// Stand-in for the Widevine DRM engine's events, with the events that its callers name.
package com.ralrivel.drmapi.android;

public enum WVEvent {
    Initialized, InitializeFailed, Registered, Unregistered, LicenseReceived, LicenseRemoved, LicenseRequestFailed,
    Playing, Stopped, PlayFailed, Terminated, NullEvent, QueryStatus, EndOfList, SecureStore
}
