// Stand-in for Play Services' successful API result (sign-in service; not rebuilt here).
package g3;

import com.google.android.gms.common.api.Status;

public class h_2 extends b_2 {
    public h_2(Status status) {
        super(status);
    }
}
