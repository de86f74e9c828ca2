/*
 * Declares one callback, setFulfillmentPctDone, that receives an integer progress value.
 */
package com.draverel.util;

public interface AdobeDrmInterface {
	public void setFulfillmentPctDone(int n);
}
