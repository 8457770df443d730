// Stand-in for Play Services' connection result (sign-in service; not rebuilt here).
package f3;

import android.app.PendingIntent;

public final class a_2 {
    private final int errorCode;
    private final PendingIntent resolution;

    public a_2(int errorCode) {
        this(errorCode, null);
    }

    public a_2(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The intent that can resolve the failure, or null. */
    public PendingIntent getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
