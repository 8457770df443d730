// Stand-in for Play Services' API client (sign-in service; not rebuilt here).
package g3;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/** A client built by a_2; it counts as connected until a() disconnects it. */
public class e_2 {

    /** Connection-failed listener. */
    public interface b_2 {
        void a(f3.a_2 result);
    }

    /** Builder. */
    public static final class a_2 {
        private final Context context;
        private FragmentActivity activity;
        private b_2 listener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Auto-manages the client with activity and reports connection failures to listener. */
        public a_2 b(FragmentActivity activity, b_2 listener) {
            this.activity = activity;
            this.listener = listener;
            return this;
        }

        public e_2 c() {
            return new e_2(context, activity, listener);
        }
    }

    private final b_2 listener;
    private FragmentActivity autoManageActivity;
    private boolean connected = true;

    e_2(Context context, FragmentActivity autoManageActivity, b_2 listener) {
        this.autoManageActivity = autoManageActivity;
        this.listener = listener;
    }

    /** Stops auto-managing the client with activity. */
    public void g(FragmentActivity activity) {
        if (autoManageActivity == activity) {
            autoManageActivity = null;
        }
    }

    /** Disconnects. */
    public void a() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public FragmentActivity getAutoManageActivity() {
        return autoManageActivity;
    }

    public b_2 getListener() {
        return listener;
    }
}
