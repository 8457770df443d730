// Stand-in for Play Services' GoogleSignInApi (sign-in service; not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    /** The code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    public GoogleSignInApi() {
    }

    /** The intent that starts sign-in. */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Reads a sign-in result back: an "idToken" extra is a success with that account; otherwise a
     * failure with the "statusCode" extra, 12501 when it or data is absent.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ID_TOKEN)) {
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)), new Status(0));
        }
        int code = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
        return new GoogleSignInResult(null, new Status(code));
    }
}
