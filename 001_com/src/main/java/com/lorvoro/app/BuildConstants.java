package com.lorvoro.app;

/**
 * Constants of this build; com.bn.nook.core.Constants reads PACKAGE_NAME by reflection.
 */
public final class BuildConstants {
    public static final String PACKAGE_NAME = "com.lorvoro.app";

    private BuildConstants() {
    }
}
