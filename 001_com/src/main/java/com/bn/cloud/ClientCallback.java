/*
 * Abstract target for a response: an optional binder plus a handler for status, header and body.
 */
package com.bn.cloud;

import android.os.IBinder;

abstract class ClientCallback {
	public abstract IBinder binderOrNull();
	public abstract void handleResponse(RequestStatusParcel statusParcel, byte[] header, byte[] body);
}
