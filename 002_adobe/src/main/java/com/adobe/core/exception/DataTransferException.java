package com.adobe.core.exception;

import com.google.gson.JsonParseException;

/**
 * Exception that is thrown when there is a problem preparing an object to be packed in json
 * or converting a json representation to an object
 */
public class DataTransferException extends JsonParseException {

    /**
     * Keep this fixed so earlier serialized instances can still be deserialized.
     */
    private static final long serialVersionUID = 645345157311174343L;

    /**
     * Extends Gson's JsonParseException, which is unchecked, so callers need not declare it.
     */
    public DataTransferException(String msg) {
        super(msg);
    }

    public DataTransferException(Throwable cause) {
        super(cause);
    }

    public DataTransferException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
