package i3;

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

/** The i3 client pieces, run through the stand-in client c_2. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesClientTest {
    private static final int GENERATION = 5;

    /** Records the listeners it delivers to and how often it is aborted. */
    static final class Proxy extends CallbackProxy<Object> {
        final List<Object> deliveredTo = new ArrayList<>();
        int aborts;

        Proxy(c_2 client, Object listener) {
            super(client, listener);
        }

        @Override protected void deliver(Object listener) { deliveredTo.add(listener); }

        @Override protected void abort() { aborts++; }
    }

    private c_2 client;
    private ClientHandler handler;

    @Before
    public void setUp() {
        client = new c_2();
        client.C.set(GENERATION);
        handler = new ClientHandler(client, Looper.getMainLooper());
        ShadowLog.clear();
    }

    private Proxy registered(Object listener) {
        Proxy proxy = new Proxy(client, listener);
        c_2.W(client).add(proxy);
        return proxy;
    }

    private void send(int what, int generation, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, generation, arg2, obj));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertReleased(Proxy proxy) {
        assertEquals(1, proxy.aborts);
        assertTrue(proxy.deliveredTo.isEmpty());
        assertFalse(c_2.W(client).contains(proxy));
    }

    private void assertTriggered(Proxy proxy, Object listener) {
        assertEquals(0, proxy.aborts);
        assertEquals(Arrays.asList(listener), proxy.deliveredTo);
        assertFalse(c_2.W(client).contains(proxy));
    }

    @Test
    public void apiResultsMarkOnlyASuccessfulStatusAsSuccess() {
        Status ok = new Status(0);
        g3.b_2 success = ApiResults.fromStatus(ok);
        assertTrue(success instanceof g3.h_2);
        assertSame(ok, success.getStatus());

        Status failed = new Status(16);
        g3.b_2 failure = ApiResults.fromStatus(failed);
        assertEquals(g3.b_2.class, failure.getClass());
        assertSame(failed, failure.getStatus());
    }

    @Test
    public void callbackAdapterHandsOnOnePostInitResultWithItsGeneration() {
        IBinder binder = new Binder();
        Bundle bundle = new Bundle();
        CallbackAdapter adapter = new CallbackAdapter(client, 3);
        adapter.A(2, binder, bundle);
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> adapter.A(0, binder, bundle));
        assertEquals("onPostInitComplete can be called only once per call to getRemoteService", refused.getMessage());
        assertEquals(1, client.postInits().size());
        c_2.PostInit result = client.postInits().get(0);
        assertEquals(2, result.resultCode);
        assertSame(binder, result.binder);
        assertSame(bundle, result.bundle);
        assertEquals(3, result.generation);

        // The connection-info form stores the info before the result reaches M, with info.b.
        final List<g1_2> infoSeenByM = new ArrayList<>();
        c_2 infoClient = new c_2() {
            @Override public void M(int resultCode, IBinder b, Bundle extras, int generation) {
                infoSeenByM.add(connectionInfo());
                super.M(resultCode, b, extras, generation);
            }
        };
        CallbackAdapter infoAdapter = new CallbackAdapter(infoClient, 4);
        assertThrows(NullPointerException.class, () -> infoAdapter.r(0, binder, null));
        assertTrue(infoClient.postInits().isEmpty());
        g1_2 info = new g1_2(new Bundle());
        infoAdapter.r(0, binder, info);
        assertEquals(Arrays.asList(info), infoSeenByM);
        assertSame(info.b, infoClient.postInits().get(0).bundle);
        assertEquals(4, infoClient.postInits().get(0).generation);
        assertThrows(IllegalStateException.class, () -> infoAdapter.r(0, binder, info));
        assertEquals(1, infoClient.postInits().size());
    }

    @Test
    public void callbackProxyDeliversOnceWarnsOnReuseAndUnregisters() {
        Object listener = new Object();
        Proxy proxy = registered(listener);
        Proxy other = registered(new Object());
        proxy.trigger();
        assertTriggered(proxy, listener);
        assertTrue(c_2.W(client).contains(other));
        assertTrue(ShadowLog.getLogsForTag("GmsClient").isEmpty());

        proxy.trigger();
        assertEquals(1, proxy.deliveredTo.size());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GmsClient");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("Callback proxy " + proxy + " being reused. This is not safe.", logs.get(0).msg);

        other.clearListener();
        other.trigger();
        assertTrue(other.deliveredTo.isEmpty());
        assertTrue(c_2.W(client).isEmpty());
    }

    @Test
    public void clientHandlerDropsStaleMessagesAndReleasesTheirCallbacks() {
        client.setB(true);
        client.setD(true);
        client.setS(true);
        for (int what : new int[] {1, 2, 7}) {
            Proxy proxy = registered(new Object());
            send(what, GENERATION - 1, 0, proxy);
            assertReleased(proxy);
        }
        send(4, GENERATION + 1, 9, null);
        send(5, GENERATION + 1, 9, null);
        send(6, GENERATION + 1, 9, null);
        send(3, GENERATION + 1, 9, null);
        assertNull(c_2.R(client));
        assertTrue(client.p.results().isEmpty());
        assertTrue(client.failures().isEmpty());
        assertTrue(client.suspensions().isEmpty());
        assertEquals(1, client.state());
    }

    @Test
    public void clientHandlerReportsFailuresAndSuspensions() {
        client.setB(true);
        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(), PendingIntent.FLAG_IMMUTABLE);
        send(3, GENERATION, 6, resolution);
        send(3, GENERATION, 7, "not a PendingIntent");
        send(5, GENERATION, 0, null);
        f3.a_2 stored = new f3.a_2(13);
        c_2.X(client, stored);
        send(5, GENERATION, 0, null);
        send(4, GENERATION, 9, null);
        List<f3.a_2> reported = client.p.results();
        assertEquals(client.failures(), reported);
        assertEquals(5, reported.size());
        assertEquals(6, reported.get(0).getErrorCode());
        assertSame(resolution, reported.get(0).getResolution());
        assertEquals(7, reported.get(1).getErrorCode());
        assertNull(reported.get(1).getResolution());
        assertEquals(8, reported.get(2).getErrorCode());
        assertSame(stored, reported.get(3));
        assertEquals(9, reported.get(4).getErrorCode());
        assertSame(c_2.R(client), reported.get(4));

        // A client that will retry takes state 3 instead of reporting message 4.
        client.setF0(true);
        send(4, GENERATION, 10, null);
        assertEquals(3, client.state());
        assertEquals(5, client.p.results().size());
        client.setD0(true);
        send(4, GENERATION, 11, null);
        assertEquals(11, client.failures().get(5).getErrorCode());

        // Message 4 on a client that is neither s() nor b() releases its callback instead.
        client.setB(false);
        Proxy proxy = registered(new Object());
        send(4, GENERATION, 12, proxy);
        assertReleased(proxy);
        assertEquals(6, client.failures().size());

        final List<Integer> causes = new ArrayList<>();
        client.setConnectionCallbacks(cause -> causes.add(cause));
        c_2.Z(client, 4, null);
        send(6, GENERATION, 2, null);
        assertEquals(Arrays.asList(2), causes);
        assertEquals(Arrays.asList(2), client.suspensions());
        assertEquals(1, client.state());
        client.setConnectionCallbacks(null);
        send(6, GENERATION, 3, null);
        assertEquals(Arrays.asList(2, 3), client.suspensions());
    }

    @Test
    public void clientHandlerTriggersOrReleasesCallbacksAndLogsUnknownMessages() {
        client.setB(true);
        Object listener = new Object();
        Proxy connectedOnly = registered(listener);
        send(2, GENERATION, 0, connectedOnly);
        assertReleased(connectedOnly);
        client.setD(true);
        for (int what : new int[] {1, 2, 7}) {
            Proxy proxy = registered(listener);
            send(what, GENERATION, 0, proxy);
            assertTriggered(proxy, listener);
        }
        client.setB(false);
        for (int what : new int[] {1, 5, 7}) {
            Proxy proxy = registered(listener);
            send(what, GENERATION, 0, proxy);
            assertReleased(proxy);
        }

        send(99, GENERATION, 0, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GmsClient");
        assertEquals(1, logs.size());
        assertEquals(Log.ASSERT, logs.get(0).type);
        assertEquals("Don't know how to handle message: 99", logs.get(0).msg);
        assertNotNull(logs.get(0).throwable);
    }
}
