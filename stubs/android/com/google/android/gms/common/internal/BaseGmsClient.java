// Stand-in for Play Services' BaseGmsClient (sign-in service; not rebuilt here): only the state that ClientHandler, CallbackAdapter and CallbackProxy drive.
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A working client base that records what the client pieces report to it. Its flags start false
 * and are set by tests; its connection state starts at 1 (disconnected).
 */
public class BaseGmsClient {

    public interface BaseConnectionCallbacks {
        void onConnectionSuspended(int cause);
    }

    /** Records each connection result reported. */
    public static final class ConnectionProgressReportCallbacks {
        private final List<ConnectionResult> results = new ArrayList<>();

        public synchronized void onReportServiceBinding(ConnectionResult result) {
            results.add(result);
        }

        public synchronized List<ConnectionResult> results() {
            return new ArrayList<>(results);
        }
    }

    /** One post-init result as onPostInitHandler received it. */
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
    public final AtomicInteger generation = new AtomicInteger();
    public final ConnectionProgressReportCallbacks progressCallbacks = new ConnectionProgressReportCallbacks();

    private final ArrayList<CallbackProxy<?>> proxies = new ArrayList<>();
    private final List<PostInit> postInits = new ArrayList<>();
    private final List<ConnectionResult> failures = new ArrayList<>();
    private final List<Integer> suspensions = new ArrayList<>();
    private ConnectionResult connectionResult;
    private BaseConnectionCallbacks connectionCallbacks;
    private ConnectionInfo connectionInfo;
    private int state = 1;
    private Object service;
    private boolean localFallbackEnabled;
    private boolean connecting;
    private boolean connected;
    private boolean canUseLocalFallback;
    private boolean triedLocalFallback;

    // --- what the client pieces call ---

    /** The registered callback proxies; lock on the list to change it. */
    public ArrayList<CallbackProxy<?>> getCallbackProxies() {
        return proxies;
    }

    /** The stored connection result, or null. */
    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(ConnectionResult result) {
        connectionResult = result;
    }

    /** The connection callbacks, or null. */
    public BaseConnectionCallbacks getConnectionCallbacks() {
        return connectionCallbacks;
    }

    public void setConnectionInfo(ConnectionInfo info) {
        connectionInfo = info;
    }

    /** Sets the connection state and its service. */
    public synchronized void setState(int state, Object service) {
        this.state = state;
        this.service = service;
    }

    /** Moves the state from expected to state; false (and no change) when it was not expected. */
    public synchronized boolean compareAndSetState(int expected, int state, Object service) {
        if (this.state != expected) {
            return false;
        }
        setState(state, service);
        return true;
    }

    public boolean canUseLocalFallback() {
        return canUseLocalFallback;
    }

    public boolean hasTriedLocalFallback() {
        return triedLocalFallback;
    }

    /** Records a post-init result. */
    public void onPostInitHandler(int resultCode, IBinder binder, Bundle bundle, int generation) {
        synchronized (postInits) {
            postInits.add(new PostInit(resultCode, binder, bundle, generation));
        }
    }

    /** Records a failed connection's result. */
    public void onConnectionFailed(ConnectionResult result) {
        synchronized (failures) {
            failures.add(result);
        }
    }

    /** Records a suspension's cause. */
    public void onConnectionSuspended(int cause) {
        synchronized (suspensions) {
            suspensions.add(cause);
        }
    }

    public boolean enableLocalFallback() {
        return localFallbackEnabled;
    }

    /** Connecting or connected. */
    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    // --- for tests ---

    public void setLocalFallbackEnabled(boolean value) {
        localFallbackEnabled = value;
    }

    public void setConnecting(boolean value) {
        connecting = value;
    }

    public void setConnected(boolean value) {
        connected = value;
    }

    public void setCanUseLocalFallback(boolean value) {
        canUseLocalFallback = value;
    }

    public void setTriedLocalFallback(boolean value) {
        triedLocalFallback = value;
    }

    public void setConnectionCallbacks(BaseConnectionCallbacks callbacks) {
        connectionCallbacks = callbacks;
    }

    public synchronized int state() {
        return state;
    }

    public synchronized Object service() {
        return service;
    }

    public ConnectionInfo connectionInfo() {
        return connectionInfo;
    }

    public List<PostInit> postInits() {
        synchronized (postInits) {
            return new ArrayList<>(postInits);
        }
    }

    public List<ConnectionResult> failures() {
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
