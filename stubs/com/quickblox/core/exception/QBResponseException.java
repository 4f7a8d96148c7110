package com.quickblox.core.exception;

/**
 * Stand-in for the QuickBlox SDK's server error: the HTTP status code and message that the
 * in-process server (QBInProcessServer) answered.
 */
public class QBResponseException extends Exception {
    private final int mHttpStatusCode;

    public QBResponseException(int httpStatusCode, String message) {
        super(message);
        mHttpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }
}
