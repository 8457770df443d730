// Stand-in for Play Services' Auth entry point (sign-in service; not rebuilt here).
package z2;

import android.content.Intent;

public final class a_2 {
    /** The sign-in API. */
    public static final b_2 f = new b_2();

    private a_2() {
    }

    /** Test helper: the result data of a successful sign-in with idToken. */
    public static Intent resultIntent(String idToken) {
        return new Intent().putExtra(b_2.EXTRA_ID_TOKEN, idToken);
    }

    /** Test helper: the result data of a failed sign-in with statusCode. */
    public static Intent failureIntent(int statusCode) {
        return new Intent().putExtra(b_2.EXTRA_STATUS_CODE, statusCode);
    }
}
