// Stand-in for Play Services' sign-in API (sign-in service; not rebuilt here).
package z2;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class b_2 {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "idToken";
    static final String EXTRA_STATUS_CODE = "statusCode";
    /** The code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    b_2() {
    }

    /** The intent that starts sign-in. */
    public Intent b(g3.e_2 client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Reads a sign-in result back: an "idToken" extra is a success with that account; otherwise a
     * failure with the "statusCode" extra, 12501 when it or data is absent.
     */
    public c3.b_2 a(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ID_TOKEN)) {
            return new c3.b_2(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), new Status(0));
        }
        int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
        return new c3.b_2(null, new Status(code));
    }
}
