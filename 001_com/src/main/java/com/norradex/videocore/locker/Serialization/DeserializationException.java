/*
 * Checked exception raised when locker response data cannot be parsed, carrying either a message
 * or the wrapped cause.
 */
package com.norradex.videocore.locker.Serialization;

public class DeserializationException extends Exception {
	public DeserializationException(){
		super();
	}
	public DeserializationException(String detailMessage){
		super(detailMessage);
	}

	public DeserializationException(Throwable throwable){
		super(throwable);
	}
}
