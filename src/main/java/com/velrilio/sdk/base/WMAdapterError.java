/*
 * Keeps a code and a message that can be read only through toString, whose text appears inside
 * onError messages that the tests match.
 */
package com.velrilio.sdk.base;

/**
 * An error from an ad source or its bidding.
 */
public class WMAdapterError {
    private final int errorCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "WMAdapterError{code=" + errorCode + ", message=" + message + "}";
    }
}
