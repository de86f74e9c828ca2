package com.bn.authentication;

/**
 * An error code with its description, as a request's outcome reports it; both null for success.
 */
class ErrorTag {
    String code;
    String desc;

    ErrorTag() {
    }

    ErrorTag(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
