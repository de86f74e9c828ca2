/*
 * Declares one query: whether a given integer feature flag is available.
 */
package com.lorvoro.lib.nookinterfaces;

public interface FeatureManager {
    boolean hasFeature(int feature);
}
