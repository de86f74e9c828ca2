/*
 * Lists session login kinds; AppManager reports Dummy when no session exists.
 */
package com.adobe.app;

public enum LoginType {
    Facebook, AdobeID, Dummy;
}
