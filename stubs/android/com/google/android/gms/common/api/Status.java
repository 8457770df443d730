// Stand-in for Play Services' Status (sign-in service; not rebuilt here).
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Is success: the code is 0 or below. */
    public boolean g() {
        return statusCode <= 0;
    }

    /** The status code. */
    public int e() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
