package i3;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Dispatches messages for client. arg1 carries a generation that must equal client.C for the
 * message to be acted on.
 */
final class ClientHandler extends t3.e_2{

    public ClientHandler(c_2 client, Looper looper) {
        super(looper);
        this.client = client;
    }

    final c_2 client;

    private static final void releaseMessage(Message msg)
    {
        CallbackProxy callbackproxy = (CallbackProxy)msg.obj;
        callbackproxy.abort();
        callbackproxy.unregister();
    }

    private static final boolean isCallbackMessage(Message msg) {
        int i = msg.what;
        return i == 2 || i == 1 || i == 7;
    }
    public final void handleMessage(Message message) {
        // Stale messages are dropped. Callback messages (what 1, 2, 7) are still released so their
        // proxies abort and leave the client's list.
        if (client.C.get() != message.arg1) {
            if (isCallbackMessage(message))
            {
                releaseMessage(message);
                return;
            }
            return;
        }

        // Messages 1, 5 and 7 are released unless client.b() is true. Message 4 is released too
        // when client.s() is false and client.b() is false.
        if (!(message.what != 1 && message.what != 7 && (message.what != 4 || client.s()) && message.what != 5 || client.b()))
        {
            releaseMessage(message);
            return;
        }

        // arg2 is the result code. The result comes from R(client) when it is set, otherwise from
        // code 8.
        if (message.what == 4) {

            c_2.X(client, new f3.a_2(message.arg2));
            if (c_2.f0(client) && !c_2.d0(client))
            {
                c_2.Z(client, 3, null);
                return;
            }
            f3.a_2 result;
            if (c_2.R(client) != null) {
                result = c_2.R(client);
            } else {
                result = new f3.a_2(8);
            }
            client.p.a(result);
            client.K(result);
            return;

        } else if (message.what == 5) {

            f3.a_2 result;
            if (c_2.R(client) != null) {
                result = c_2.R(client);
            } else {
                result = new f3.a_2(8);
            }
            client.p.a(result);
            client.K(result);
            return;
        } else if (message.what == 3) {

            Object obj = message.obj;
            PendingIntent intent;
            // Any obj that is not a PendingIntent is passed on as null.
            if (obj instanceof PendingIntent) {
                intent = (PendingIntent)obj;
            } else {
                intent = null;
            }
            f3.a_2 result = new f3.a_2(message.arg2, intent);
            client.p.a(result);
            client.K(result);
            return;

        } else if (message.what == 6) {

            c_2.Z(client, 5, null);
            if (c_2.S(client) != null) {
                c_2.S(client).b(message.arg2);
            }
            client.L(message.arg2);
            c_2.e0(client, 5, 1, null);
            return;
        } else if (message.what == 2 && !client.d()) {

            releaseMessage(message);
            return;

        } else if (isCallbackMessage(message)){

            ((CallbackProxy)message.obj).trigger();
            return;

        } else {
            int i = message.what;
            Exception exception = new Exception();
            // Capacity 45 covers the 34-character text plus up to 11 characters for an int, sign
            // included.
            Log.wtf("GmsClient", (new StringBuilder(45)).append("Don't know how to handle message: ").append(i).toString(), exception);
            return;
        }
    }
}
