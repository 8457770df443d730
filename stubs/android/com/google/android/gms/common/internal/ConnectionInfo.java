// Stand-in for Play Services' ConnectionInfo (sign-in service; not rebuilt here).
package com.google.android.gms.common.internal;

import android.os.Bundle;

public final class ConnectionInfo {
    /** The bundle handed on with the post-init result. */
    public Bundle bundle;

    public ConnectionInfo(Bundle bundle) {
        this.bundle = bundle;
    }
}
