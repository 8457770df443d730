// Stand-in for Play Services' status-wrapping API result (sign-in service; not rebuilt here).
package g3;

import com.google.android.gms.common.api.Status;

public class b_2 {
    private final Status status;

    public b_2(Status status) {
        this.status = status;
    }

    public final Status getStatus() {
        return status;
    }
}
