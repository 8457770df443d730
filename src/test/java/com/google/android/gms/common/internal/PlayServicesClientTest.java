/*
 * Exercises ClientHandler, CallbackAdapter, CallbackProxy and ApiResults against a BaseGmsClient
 * that records the results, failures, suspensions and post-inits it is handed, with flags the
 * tests set directly. Each test starts from a fresh client at generation 5 and a ClientHandler on
 * the main looper. send posts a message whose arg1 is a generation and idles the looper, so the
 * message is handled before the next line runs. Callbacks are Proxy objects registered in the
 * client's proxy list. assertReleased and assertTriggered tell apart the two ways a proxy leaves
 * that list: aborted without delivery, or delivered once.
 */
package com.google.android.gms.common.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The client pieces, run through the stand-in BaseGmsClient. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesClientTest {
    /**
     * The handler treats messages whose arg1 differs from this value, such as GENERATION - 1 or
     * GENERATION + 1 below, as stale.
     */
    private static final int GENERATION = 5;

    /** Records the listeners it delivers to and how often it is aborted. */
    static final class Proxy extends CallbackProxy<Object> {
        final List<Object> deliveredTo = new ArrayList<>();
        int aborts;

        Proxy(BaseGmsClient client, Object listener) {
            super(client, listener);
        }

        @Override protected void deliver(Object listener) { deliveredTo.add(listener); }

        @Override protected void abort() { aborts++; }
    }

    private BaseGmsClient client;
    private ClientHandler handler;

    @Before
    public void setUp() {
        client = new BaseGmsClient();
        client.generation.set(GENERATION);
        handler = new ClientHandler(client, Looper.getMainLooper());
        ShadowLog.clear();
    }

    private Proxy registered(Object listener) {
        // Adding the proxy to the client's list lets the assertions check that triggering or
        // releasing it removes it again.
        Proxy proxy = new Proxy(client, listener);
        client.getCallbackProxies().add(proxy);
        return proxy;
    }

    private void send(int what, int generation, int arg2, Object obj) {
        // arg1 carries the generation, arg2 a code (an error code or a suspension cause) and obj a
        // proxy or a resolution. idle() runs the queued message now, so the handler's effects are
        // visible when this returns.
        handler.sendMessage(handler.obtainMessage(what, generation, arg2, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertReleased(Proxy proxy) {
        assertEquals(1, proxy.aborts);
        assertTrue(proxy.deliveredTo.isEmpty());
        assertFalse(client.getCallbackProxies().contains(proxy));
    }

    private void assertTriggered(Proxy proxy, Object listener) {
        assertEquals(0, proxy.aborts);
        assertEquals(Arrays.asList(listener), proxy.deliveredTo);
        assertFalse(client.getCallbackProxies().contains(proxy));
    }

    @Test
    public void apiResultsMakeOnlyAStatusWithAResolutionResolvable() {
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Status resolvable = new Status(6, null, resolution);
        // A status with code 6 and a resolution yields a ResolvableApiException that keeps the
        // same Status object.
        ApiException withResolution = ApiResults.fromStatus(resolvable);
        assertTrue(withResolution instanceof ResolvableApiException);
        assertSame(resolvable, withResolution.getStatus());

        Status failed = new Status(16);
        ApiException failure = ApiResults.fromStatus(failed);
        // The class is compared exactly rather than with instanceof, because code 16 without a
        // resolution must give a plain ApiException and not its resolvable subclass.
        assertEquals(ApiException.class, failure.getClass());
        assertSame(failed, failure.getStatus());
    }

    @Test
    public void callbackAdapterHandsOnOnePostInitResultWithItsGeneration() {
        IBinder binder = new Binder();
        Bundle bundle = new Bundle();
        // The adapter's own generation, 3, is what reaches the client, not the client's 5. A
        // second onPostInitComplete on the same adapter throws and records nothing, so postInits
        // holds one entry.
        CallbackAdapter adapter = new CallbackAdapter(client, 3);
        adapter.onPostInitComplete(2, binder, bundle);
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> adapter.onPostInitComplete(0, binder, bundle));
        assertEquals("onPostInitComplete can be called only once per call to getRemoteService", refused.getMessage());
        assertEquals(1, client.postInits().size());
        BaseGmsClient.PostInit result = client.postInits().get(0);
        assertEquals(2, result.resultCode);
        assertSame(binder, result.binder);
        assertSame(bundle, result.bundle);
        assertEquals(3, result.generation);

        // The connection-info form stores the info before the result reaches onPostInitHandler, with info.bundle.
        final List<ConnectionInfo> infoSeenByHandler = new ArrayList<>();
        // Captures connectionInfo() at the moment the handler runs, which shows the info was
        // stored before the result was handed on.
        BaseGmsClient infoClient = new BaseGmsClient() {
            @Override public void onPostInitHandler(int resultCode, IBinder b, Bundle extras, int generation) {
                infoSeenByHandler.add(connectionInfo());
                super.onPostInitHandler(resultCode, b, extras, generation);
            }
        };
        CallbackAdapter infoAdapter = new CallbackAdapter(infoClient, 4);
        // A null info throws before anything is recorded and does not use up the adapter's single
        // call: the later call with a real info still goes through.
        assertThrows(NullPointerException.class, () -> infoAdapter.onPostInitCompleteWithConnectionInfo(0, binder, null));
        assertTrue(infoClient.postInits().isEmpty());
        ConnectionInfo info = new ConnectionInfo(new Bundle());
        infoAdapter.onPostInitCompleteWithConnectionInfo(0, binder, info);
        assertEquals(Arrays.asList(info), infoSeenByHandler);
        assertSame(info.bundle, infoClient.postInits().get(0).bundle);
        assertEquals(4, infoClient.postInits().get(0).generation);
        // The with-info form is also limited to one call: a repeat throws IllegalStateException
        // and adds nothing.
        assertThrows(IllegalStateException.class, () -> infoAdapter.onPostInitCompleteWithConnectionInfo(0, binder, info));
        assertEquals(1, infoClient.postInits().size());
    }

    @Test
    public void callbackProxyDeliversOnceWarnsOnReuseAndUnregisters() {
        Object listener = new Object();
        Proxy proxy = registered(listener);
        Proxy other = registered(new Object());
        // Triggering removes only this proxy from the list and logs nothing the first time.
        proxy.trigger();
        assertTriggered(proxy, listener);
        assertTrue(client.getCallbackProxies().contains(other));
        assertTrue(ShadowLog.getLogsForTag("GmsClient").isEmpty());

        // A second trigger delivers nothing more and logs one WARN line under the GmsClient tag
        // that names the proxy.
        proxy.trigger();
        assertEquals(1, proxy.deliveredTo.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GmsClient");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("Callback proxy " + proxy + " being reused. This is not safe.", logs.get(0).msg);

        // With its listener cleared, a trigger delivers nothing but still unregisters the proxy,
        // which leaves the list empty.
        other.clearListener();
        other.trigger();
        assertTrue(other.deliveredTo.isEmpty());
        assertTrue(client.getCallbackProxies().isEmpty());
    }

    @Test
    public void clientHandlerDropsStaleMessagesAndReleasesTheirCallbacks() {
        // Every flag is set so that connection state cannot be the reason a message is dropped;
        // only the generation mismatch remains.
        client.setConnecting(true);
        client.setConnected(true);
        client.setLocalFallbackEnabled(true);
        for (int what : new int[] {1, 2, 7}) {
            Proxy proxy = registered(new Object());
            send(what, GENERATION - 1, 0, proxy);
            assertReleased(proxy);
        }
        // Messages 3 to 6 from another generation change nothing: no stored result, no report, no
        // failure, no suspension, and the state stays at its starting value of 1.
        send(4, GENERATION + 1, 9, null);
        send(5, GENERATION + 1, 9, null);
        send(6, GENERATION + 1, 9, null);
        send(3, GENERATION + 1, 9, null);
        assertNull(client.getConnectionResult());
        assertTrue(client.progressCallbacks.results().isEmpty());
        assertTrue(client.failures().isEmpty());
        assertTrue(client.suspensions().isEmpty());
        assertEquals(1, client.state());
    }

    @Test
    public void clientHandlerReportsFailuresAndSuspensions() {
        client.setConnecting(true);
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Message 3 builds a ConnectionResult from arg2 and uses obj as its resolution only when
        // obj is a PendingIntent, so the string on the next line yields a null resolution.
        send(3, GENERATION, 6, resolution);
        send(3, GENERATION, 7, "not a PendingIntent");
        // Message 5 with no stored connection result reports code 8; once a result is stored, that
        // same object is reported.
        send(5, GENERATION, 0, null);
        ConnectionResult stored = new ConnectionResult(13);
        client.setConnectionResult(stored);
        send(5, GENERATION, 0, null);
        // Message 4 reports a new result with arg2 as its code and also stores it as the client's
        // connection result.
        send(4, GENERATION, 9, null);
        List<ConnectionResult> reported = client.progressCallbacks.results();
        // Each result goes both to progressCallbacks and to onConnectionFailed, in the same order,
        // so five messages give five entries in each.
        assertEquals(client.failures(), reported);
        assertEquals(5, reported.size());
        assertEquals(6, reported.get(0).getErrorCode());
        assertSame(resolution, reported.get(0).getResolution());
        assertEquals(7, reported.get(1).getErrorCode());
        assertNull(reported.get(1).getResolution());
        assertEquals(8, reported.get(2).getErrorCode());
        assertSame(stored, reported.get(3));
        assertEquals(9, reported.get(4).getErrorCode());
        assertSame(client.getConnectionResult(), reported.get(4));

        // A client that can use a local fallback takes state 3 instead of reporting message 4.
        client.setCanUseLocalFallback(true);
        // With a local fallback available and not yet tried, message 4 moves the state to 3 and
        // reports nothing to either list. Once the fallback has been tried, the result is reported
        // again, as index 5 with code 11 shows.
        send(4, GENERATION, 10, null);
        assertEquals(3, client.state());
        assertEquals(5, client.progressCallbacks.results().size());
        client.setTriedLocalFallback(true);
        send(4, GENERATION, 11, null);
        assertEquals(11, client.failures().get(5).getErrorCode());

        // Message 4 on a client that neither enables a local fallback nor is connecting releases its callback instead.
        client.setConnecting(false);
        // The local fallback was never enabled in this test, so with connecting now false, message
        // 4 releases the proxy in obj and adds no failure.
        Proxy proxy = registered(new Object());
        send(4, GENERATION, 12, proxy);
        assertReleased(proxy);
        assertEquals(6, client.failures().size());

        final List<Integer> causes = new ArrayList<>();
        client.setConnectionCallbacks(cause -> causes.add(cause));
        // From state 4, message 6 passes arg2 as the cause to the connection callbacks and to the
        // client, then resets the state to 1.
        client.setState(4, null);
        send(6, GENERATION, 2, null);
        assertEquals(Arrays.asList(2), causes);
        assertEquals(Arrays.asList(2), client.suspensions());
        assertEquals(1, client.state());
        // Without connection callbacks, the suspension is still recorded on the client and nothing
        // throws.
        client.setConnectionCallbacks(null);
        send(6, GENERATION, 3, null);
        assertEquals(Arrays.asList(2, 3), client.suspensions());
    }

    @Test
    public void clientHandlerTriggersOrReleasesCallbacksAndLogsUnknownMessages() {
        client.setConnecting(true);
        Object listener = new Object();
        Proxy connectedOnly = registered(listener);
        // The client is connecting but not connected; message 2 needs a connected client, so it
        // releases the proxy.
        send(2, GENERATION, 0, connectedOnly);
        assertReleased(connectedOnly);
        client.setConnected(true);
        // With the client both connected and connecting, messages 1, 2 and 7 each deliver to the
        // listener.
        for (int what : new int[] {1, 2, 7}) {
            Proxy proxy = registered(listener);
            send(what, GENERATION, 0, proxy);
            assertTriggered(proxy, listener);
        }
        client.setConnecting(false);
        // With connecting false, messages 1 and 7 release their proxies even though connected is
        // still true, and message 5 does the same.
        for (int what : new int[] {1, 5, 7}) {
            Proxy proxy = registered(listener);
            send(what, GENERATION, 0, proxy);
            assertReleased(proxy);
        }

        // An unknown message is logged once, at ASSERT level with a throwable, under the GmsClient
        // tag.
        send(99, GENERATION, 0, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GmsClient");
        assertEquals(1, logs.size());
        assertEquals(Log.ASSERT, logs.get(0).type);
        assertEquals("Don't know how to handle message: 99", logs.get(0).msg);
        assertNotNull(logs.get(0).throwable);
    }
}
