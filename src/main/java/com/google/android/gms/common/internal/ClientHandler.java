/*
 * Handles connection-state and callback messages for a client on the given looper. Each message is
 * checked against the client's current generation, and some kinds also against the connecting
 * state. Rejected callback messages have their CallbackProxy aborted and unregistered. Kinds 3 and
 * 5 report a failed ConnectionResult through progressCallbacks and onConnectionFailed, as does 4
 * unless local fallback is tried. Kind 6 reports a suspension, and kinds 1, 2 and 7 trigger the
 * CallbackProxy in obj.
 */
package com.google.android.gms.common.internal;

import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Dispatches messages for client. arg1 carries a generation that must equal client.generation for the
 * message to be acted on.
 */
final class ClientHandler extends Handler {

    public ClientHandler(BaseGmsClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    final BaseGmsClient client;

    private static final void releaseMessage(Message msg)
    {
        CallbackProxy callbackproxy = (CallbackProxy)msg.obj;
        callbackproxy.abort();
        callbackproxy.unregister();
    }

    private static final boolean isCallbackMessage(Message msg) {
        int i = msg.what;
        // These kinds carry a CallbackProxy in obj, which releaseMessage and trigger cast without
        // a check.
        return i == 2 || i == 1 || i == 7;
    }
    public final void handleMessage(Message message) {
        // A stale generation drops the message. Callback kinds are also aborted and unregistered,
        // so their proxies leave the client's list.
        if (client.generation.get() != message.arg1) {
            if (isCallbackMessage(message))
            {
                releaseMessage(message);
                return;
            }
            return;
        }

        // Messages 1, 5 and 7 are released unless client.isConnecting() is true. Message 4 is released
        // too when client.enableLocalFallback() is false and client.isConnecting() is false.
        if (!(message.what != 1 && message.what != 7 && (message.what != 4 || client.enableLocalFallback()) && message.what != 5 || client.isConnecting()))
        {
            // Kinds 2, 3 and 6 always get past this check, and so do kinds outside 1 to 7.
            releaseMessage(message);
            return;
        }

        // arg2 is the result code. The result is client.getConnectionResult() when it is set, otherwise from
        // code 8.
        if (message.what == 4) {

            client.setConnectionResult(new ConnectionResult(message.arg2));
            // When local fallback is available and not yet tried, the state becomes 3 and no
            // failure is reported. The result stored just above stays on the client.
            if (client.canUseLocalFallback() && !client.hasTriedLocalFallback())
            {
                client.setState(3, null);
                return;
            }
            ConnectionResult result;
            if (client.getConnectionResult() != null) {
                result = client.getConnectionResult();
            } else {
                result = new ConnectionResult(8);
            }
            client.progressCallbacks.onReportServiceBinding(result);
            client.onConnectionFailed(result);
            return;

        } else if (message.what == 5) {

            ConnectionResult result;
            if (client.getConnectionResult() != null) {
                result = client.getConnectionResult();
            } else {
                result = new ConnectionResult(8);
            }
            client.progressCallbacks.onReportServiceBinding(result);
            client.onConnectionFailed(result);
            return;
        } else if (message.what == 3) {

            // obj is optional: anything that is not a PendingIntent gives a result built with a
            // null intent.
            Object obj = message.obj;
            PendingIntent intent;
            if (obj instanceof PendingIntent) {
                intent = (PendingIntent)obj;
            } else {
                intent = null;
            }
            ConnectionResult result = new ConnectionResult(message.arg2, intent);
            client.progressCallbacks.onReportServiceBinding(result);
            client.onConnectionFailed(result);
            return;

        } else if (message.what == 6) {

            // The state is 5 while both suspension callbacks run, each receiving arg2.
            // compareAndSetState(5, 1, null) is called only after both.
            client.setState(5, null);
            if (client.getConnectionCallbacks() != null) {
                client.getConnectionCallbacks().onConnectionSuspended(message.arg2);
            }
            client.onConnectionSuspended(message.arg2);
            client.compareAndSetState(5, 1, null);
            return;
        } else if (message.what == 2 && !client.isConnected()) {

            // Kind 2 needs a connected client. Without one it is released like a stale message.
            releaseMessage(message);
            return;

        } else if (isCallbackMessage(message)){

            ((CallbackProxy)message.obj).trigger();
            return;

        } else {
            // Any kind outside 1 to 7 ends here; it is logged with Log.wtf and then dropped.
            int i = message.what;
            Exception exception = new Exception();
            Log.wtf("GmsClient", (new StringBuilder(45)).append("Don't know how to handle message: ").append(i).toString(), exception);
            return;
        }
    }
}
