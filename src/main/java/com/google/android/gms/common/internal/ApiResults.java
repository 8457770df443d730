package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public abstract class ApiResults {
    /**
     * Returns a ResolvableApiException when status has a resolution, otherwise an ApiException. Both wrap status.
     */
    public static ApiException fromStatus(Status status)
    {
        if (status.hasResolution())
        {
            return new ResolvableApiException(status);
        } else
        {
            return new ApiException(status);
        }
    }

}
