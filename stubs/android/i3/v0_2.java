// Stand-in for Play Services' client callbacks base (sign-in service; not rebuilt here).
package i3;

import android.os.Bundle;
import android.os.IBinder;

public abstract class v0_2 {
    /** Post-init result. */
    public abstract void A(int resultCode, IBinder binder, Bundle bundle);

    /** Account validation result (deprecated). */
    public abstract void e(int resultCode, Bundle bundle);

    /** Post-init result with connection info. */
    public abstract void r(int resultCode, IBinder binder, g1_2 info);
}
