// Stand-in for Play Services' sign-in result (sign-in service; not rebuilt here).
package c3;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class b_2 {
    private final GoogleSignInAccount account;
    private final Status status;

    public b_2(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /** Success. */
    public boolean b() {
        return status.g();
    }

    /** The signed-in account, null on failure. */
    public GoogleSignInAccount a() {
        return account;
    }

    /** The status. */
    public Status c() {
        return status;
    }
}
