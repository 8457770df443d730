/*
 * Wraps one listener for a client callback. trigger passes the listener to deliver unless
 * clearListener has emptied it, marks the proxy delivered and removes it from the client's proxy
 * list. A second trigger logs a warning, and because unregister already cleared the listener,
 * deliver is not called again.
 */
package com.google.android.gms.common.internal;

import android.util.Log;

public abstract class CallbackProxy<TListener>
{

    public CallbackProxy(BaseGmsClient client, Object obj) {
        this.client = client;
        listener = obj;
        delivered = false;
    }

    final BaseGmsClient client;
    private Object listener;
    private boolean delivered;

    protected abstract void deliver(Object listener);
    protected abstract void abort();

    public final void trigger()
    {
        TListener listener;
        synchronized (this)
        {
            listener = (TListener)this.listener;
            if (delivered)
                Log.w("GmsClient", (new StringBuilder(String.valueOf(toString()).length() + 47)).append("Callback proxy ").append(toString()).append(" being reused. This is not safe.").toString());
        }
        // deliver runs outside the lock, so the listener code does not hold this proxy's monitor.
        if (listener != null) {
            deliver(listener);
        }
        synchronized(this) {
            delivered = true;
        }
        unregister();
    }
    public final void clearListener() {
        synchronized (this) {
            listener = null;
        }
    }
    public final void unregister() {
        clearListener();
        synchronized (client.getCallbackProxies()) {
            client.getCallbackProxies().remove(this);
        }
    }

}
