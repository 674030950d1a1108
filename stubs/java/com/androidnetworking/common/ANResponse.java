// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

/** Outcome of a synchronous request: either a result or an error. */
public class ANResponse<T> {

    private final T result;
    private final ANError error;

    public ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
