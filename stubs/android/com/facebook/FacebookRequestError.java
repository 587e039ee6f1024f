// Stand-in for the Facebook SDK 3 request error: the type and message of a Graph request that the stand-in refuses.
package com.facebook;

public final class FacebookRequestError {
    private final String mErrorType;
    private final String mErrorMessage;

    FacebookRequestError(String errorType, String errorMessage) {
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorType: " + mErrorType + ", errorMessage: " + mErrorMessage + "}";
    }
}
