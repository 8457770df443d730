// Stand-in for Play Services' client callbacks (sign-in service; not rebuilt here).
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;

public interface IGmsCallbacks {
    void onPostInitComplete(int resultCode, IBinder binder, Bundle bundle);

    /** Deprecated. */
    void onAccountValidationComplete(int resultCode, Bundle bundle);

    void onPostInitCompleteWithConnectionInfo(int resultCode, IBinder binder, ConnectionInfo info);

    /** The base that callback implementations extend. */
    abstract class Stub implements IGmsCallbacks {
    }
}
