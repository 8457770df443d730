// Stand-in for Play Services' ApiException (sign-in service; not rebuilt here).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        this.status = status;
    }

    public final Status getStatus() {
        return status;
    }
}
