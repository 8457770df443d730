package i3;

import com.google.android.gms.common.api.Status;

public abstract class ApiResults {
    /**
     * Returns h_2 when status.g() is true, otherwise b_2. Both wrap status.
     */
    public static g3.b_2 fromStatus(Status status)
    {
        if (status.g())
        {
            return new g3.h_2(status);
        } else
        {
            return new g3.b_2(status);
        }
    }

}
