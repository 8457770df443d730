/*
 * Receives the remote service's post-init callbacks over a binder and forwards them to client,
 * tagged with the generation fixed at construction; only the first call reaches client, because it
 * clears the field.
 */
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class CallbackAdapter extends IGmsCallbacks.Stub
{

    private BaseGmsClient client;
    /**
     * Passed unchanged to onPostInitHandler with each forwarded call.
     */
    private final int generation;

    public CallbackAdapter(BaseGmsClient client, int generation)
    {
        this.client = client;
        this.generation = generation;
    }

    public final void onPostInitComplete(int i, IBinder ibinder, Bundle bundle)
    {
        Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getRemoteService");
        client.onPostInitHandler(i, ibinder, bundle, generation);
        // Clearing client means a second call passes null to the checkNotNull check.
        client = null;
    }

    public final void onAccountValidationComplete(int i, Bundle bundle)
    {
        // Only logged; nothing reaches client.
        Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
    }

    public final void onPostInitCompleteWithConnectionInfo(int i, IBinder ibinder, ConnectionInfo info)
    {
        // Held in a local because onPostInitComplete clears the field.
        BaseGmsClient boundClient = client;
        Preconditions.checkNotNull(boundClient, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
        Preconditions.checkNotNull(info);
        // Connection info is stored on the client before onPostInitHandler runs.
        boundClient.setConnectionInfo(info);
        onPostInitComplete(i, ibinder, info.bundle);
    }
}
