/*
 * Each constant ties a code that never changes to a message that callers read back through
 * getMessage, as onError handlers do.
 */
package com.velrilio.sdk;

/**
 * SDK 错误码. The message may be replaced with the details of the failure at hand.
 */
public enum WindMillError {
    ERROR_NETWORK(600100, "network is not available"),
    ERROR_STRATEGY_REQUEST(600101, "strategy request failed"),
    ERROR_NULL_STRATEGY(600102, "no strategy"),
    ERROR_AD_NO_FILL(600103, "no fill"),
    ERROR_AD_LOAD_FRE_FILTER(600104, "filtered by load frequency"),
    ERROR_LOAD_AD_TIME_OUT(600105, "load timed out");

    private final int errorCode;
    private String message;

    WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Each constant exists once per JVM, so a message set here is what every later getMessage on
     * that constant returns until it is set again.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
