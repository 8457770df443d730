package i3;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Forwards one post-init result to client, tagged with the generation given at construction.
 */
public final class CallbackAdapter extends v0_2
{

    private c_2 client;
    private final int generation;

    public CallbackAdapter(c_2 client, int generation)
    {
        this.client = client;
        this.generation = generation;
    }

    public final void A(int i, IBinder ibinder, Bundle bundle)
    {
        p_2.i(client, "onPostInitComplete can be called only once per call to getRemoteService");
        client.M(i, ibinder, bundle, generation);
        // Clearing client means a second call passes null to the p_2.i check.
        client = null;
    }

    public final void e(int i, Bundle bundle)
    {
        Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
    }

    public final void r(int i, IBinder ibinder, g1_2 info)
    {
        // Held in a local because A clears the field.
        c_2 boundClient = client;
        p_2.i(boundClient, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
        p_2.h(info);
        c_2.a0(boundClient, info);
        A(i, ibinder, info.b);
    }
}
