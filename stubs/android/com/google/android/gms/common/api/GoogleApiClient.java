// Stand-in for Play Services' GoogleApiClient (sign-in service; not rebuilt here).
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/** A client made by a Builder; it counts as connected until disconnect(). */
public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private FragmentActivity activity;
        private OnConnectionFailedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Auto-manages the client with activity and reports connection failures to listener. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.activity = activity;
            this.listener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, activity, listener);
        }
    }

    private final OnConnectionFailedListener listener;
    private FragmentActivity autoManageActivity;
    /**
     * The real client reports isConnected() false until a connection completes, but here it is
     * true from build() on, and nothing ever calls the failure listener.
     */
    private boolean connected = true;

    GoogleApiClient(Context context, FragmentActivity autoManageActivity, OnConnectionFailedListener listener) {
        this.autoManageActivity = autoManageActivity;
        this.listener = listener;
    }

    public void stopAutoManage(FragmentActivity activity) {
        if (autoManageActivity == activity) {
            autoManageActivity = null;
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public FragmentActivity getAutoManageActivity() {
        return autoManageActivity;
    }

    public OnConnectionFailedListener getListener() {
        return listener;
    }
}
