// Stand-in for Play Services' base Handler (sign-in service; not rebuilt here).
package t3;

import android.os.Handler;
import android.os.Looper;

public class e_2 extends Handler {
    public e_2(Looper looper) {
        super(looper);
    }
}
