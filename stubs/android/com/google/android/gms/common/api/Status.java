// Stand-in for Play Services' Status (sign-in service; not rebuilt here).
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    private final int statusCode;
    private final PendingIntent resolution;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    /** The message is accepted but not kept. */
    public Status(int statusCode, String statusMessage, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** The code is 0 or below. */
    public boolean isSuccess() {
        return statusCode <= 0;
    }

    /** A resolution intent came with the status. */
    public boolean hasResolution() {
        return resolution != null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
