// Stand-in for Play Services' Auth entry point (sign-in service; not rebuilt here).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }

    /** Test helper: the result data of a successful sign-in with idToken. */
    public static Intent resultIntent(String idToken) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, idToken);
    }

    /** Test helper: the result data of a failed sign-in with statusCode. */
    public static Intent failureIntent(int statusCode) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, statusCode);
    }
}
