/*
 * Reports a fixed feature set. The constructor ORs bits 0x1 through 0x10 and 0x40 into a mask, and
 * hasFeature is true when any requested bit is set.
 */
package com.lorvoro.lib.nookcore.app;

import android.content.Context;

import com.lorvoro.lib.nookinterfaces.FeatureManager;

public class FeatureManagerImplFake implements FeatureManager {
    private int mFeatures = 0;

    public FeatureManagerImplFake(Context context) {
        mFeatures |= 1;
        mFeatures |= 2;
        mFeatures |= 4;
        mFeatures |= 8;
        mFeatures |= 0x10;
        mFeatures |= 0x40;
    }

    @Override
    public boolean hasFeature(int feature) {
        return (mFeatures & feature) != 0;
    }
}
