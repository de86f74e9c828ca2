package com.bn.cloud;

/**
 * The cloud request service cannot be bound or called.
 */
public class ServiceUnavailableException extends Exception {
    public ServiceUnavailableException(String msg) {
        super(msg);
    }
}
