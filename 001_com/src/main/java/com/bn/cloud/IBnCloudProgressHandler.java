package com.bn.cloud;

/**
 * Receives the stages a cloud request goes through.
 */
public interface IBnCloudProgressHandler {
    void progress(BnCloudRequestProgress progress);
}
