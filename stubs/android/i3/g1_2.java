// Stand-in for Play Services' connection info (sign-in service; not rebuilt here).
package i3;

import android.os.Bundle;

public final class g1_2 {
    /** The bundle handed on with the post-init result. */
    public Bundle b;

    public g1_2(Bundle b) {
        this.b = b;
    }
}
