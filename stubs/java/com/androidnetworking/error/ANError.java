// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking.error;

/** A failed request: connection failure, HTTP status of 400 or more, or a reply that is not the JSON asked for. */
public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(String message, int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    /** The HTTP status, or 0 when no reply came. */
    public int getErrorCode() {
        return errorCode;
    }

    /** The reply body text, or null when no reply came. */
    public String getErrorBody() {
        return errorBody;
    }

    /** "connectionError", "requestCancelledError", "responseFromServerError" or "parseError". */
    public String getErrorDetail() {
        return errorDetail;
    }
}
