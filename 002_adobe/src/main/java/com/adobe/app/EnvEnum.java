/*
 * Lists the environments AppManager can select; Production is its default.
 */
package com.adobe.app;

public enum EnvEnum {
    Production, Fake;
}
