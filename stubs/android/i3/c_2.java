// Stand-in for Play Services' base client (sign-in service; not rebuilt here): only the state that ClientHandler, CallbackAdapter and CallbackProxy drive.
package i3;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A working client base that records what the i3 pieces report to it. Its flags start false and
 * are set by tests; its connection state starts at 1 (disconnected).
 */
public class c_2 {

    /** Connection callbacks: b(cause) is told of a suspension. */
    public interface ConnectionCallbacks {
        void b(int cause);
    }

    /** Progress callbacks: a(result) records each connection result reported. */
    public static final class Progress {
        private final List<f3.a_2> results = new ArrayList<>();

        public synchronized void a(f3.a_2 result) {
            results.add(result);
        }

        public synchronized List<f3.a_2> results() {
            return new ArrayList<>(results);
        }
    }

    /** One post-init result as M received it. */
    public static final class PostInit {
        public final int resultCode;
        public final IBinder binder;
        public final Bundle bundle;
        public final int generation;

        PostInit(int resultCode, IBinder binder, Bundle bundle, int generation) {
            this.resultCode = resultCode;
            this.binder = binder;
            this.bundle = bundle;
            this.generation = generation;
        }
    }

    /** The generation: messages and callbacks of another one are stale. */
    public final AtomicInteger C = new AtomicInteger();
    /** The progress callbacks. */
    public final Progress p = new Progress();

    private final ArrayList<CallbackProxy<?>> proxies = new ArrayList<>();
    private final List<PostInit> postInits = new ArrayList<>();
    private final List<f3.a_2> failures = new ArrayList<>();
    private final List<Integer> suspensions = new ArrayList<>();
    private f3.a_2 connectionResult;
    private ConnectionCallbacks connectionCallbacks;
    private g1_2 connectionInfo;
    private int state = 1;
    private Object service;
    private boolean s;
    private boolean b;
    private boolean d;
    private boolean f0;
    private boolean d0;

    // --- what the i3 pieces call ---

    /** The registered callback proxies; lock on the list to change it. */
    public static ArrayList<CallbackProxy<?>> W(c_2 client) {
        return client.proxies;
    }

    /** The stored connection result, or null. */
    public static f3.a_2 R(c_2 client) {
        return client.connectionResult;
    }

    public static void X(c_2 client, f3.a_2 result) {
        client.connectionResult = result;
    }

    /** The connection callbacks, or null. */
    public static ConnectionCallbacks S(c_2 client) {
        return client.connectionCallbacks;
    }

    /** Stores the connection info. */
    public static void a0(c_2 client, g1_2 info) {
        client.connectionInfo = info;
    }

    /** Sets the connection state and its service. */
    public static void Z(c_2 client, int state, Object service) {
        synchronized (client) {
            client.state = state;
            client.service = service;
        }
    }

    /** Moves the state from expected to state; false (and no change) when it was not expected. */
    public static boolean e0(c_2 client, int expected, int state, Object service) {
        synchronized (client) {
            if (client.state != expected) {
                return false;
            }
            Z(client, state, service);
            return true;
        }
    }

    public static boolean f0(c_2 client) {
        return client.f0;
    }

    public static boolean d0(c_2 client) {
        return client.d0;
    }

    /** Records a post-init result. */
    public void M(int resultCode, IBinder binder, Bundle bundle, int generation) {
        synchronized (postInits) {
            postInits.add(new PostInit(resultCode, binder, bundle, generation));
        }
    }

    /** Connection failed: records result. */
    public void K(f3.a_2 result) {
        synchronized (failures) {
            failures.add(result);
        }
    }

    /** Connection suspended: records cause. */
    public void L(int cause) {
        synchronized (suspensions) {
            suspensions.add(cause);
        }
    }

    public boolean s() {
        return s;
    }

    /** Connecting or connected. */
    public boolean b() {
        return b;
    }

    /** Connected. */
    public boolean d() {
        return d;
    }

    // --- for tests ---

    public void setS(boolean value) {
        s = value;
    }

    public void setB(boolean value) {
        b = value;
    }

    public void setD(boolean value) {
        d = value;
    }

    public void setF0(boolean value) {
        f0 = value;
    }

    public void setD0(boolean value) {
        d0 = value;
    }

    public void setConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks = callbacks;
    }

    public synchronized int state() {
        return state;
    }

    public synchronized Object service() {
        return service;
    }

    public g1_2 connectionInfo() {
        return connectionInfo;
    }

    public List<PostInit> postInits() {
        synchronized (postInits) {
            return new ArrayList<>(postInits);
        }
    }

    public List<f3.a_2> failures() {
        synchronized (failures) {
            return new ArrayList<>(failures);
        }
    }

    public List<Integer> suspensions() {
        synchronized (suspensions) {
            return new ArrayList<>(suspensions);
        }
    }
}
