// Stand-in for Play Services' ResolvableApiException (sign-in service; not rebuilt here).
package com.google.android.gms.common.api;

public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }
}
