package com.norradex.Http;

/** The content types that the video locker's requests and answers are serialized in. */
public enum MimeType {
    JSON("application/json");

    private final String mValue;

    MimeType(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
