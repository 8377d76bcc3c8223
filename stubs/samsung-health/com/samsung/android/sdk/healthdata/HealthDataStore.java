package com.samsung.android.sdk.healthdata;

import android.content.Context;

// Stand-in for the Samsung Health SDK (not served by any registry): the connection to the
// Samsung Health app, which here is HealthApp in this folder and always answers.
public class HealthDataStore {
    public interface ConnectionListener {
        void onConnected();
    }

    private final ConnectionListener mListener;
    private boolean mConnected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        mListener = listener;
    }

    /**
     * This connects at once and never fails, unlike the SDK, whose connection is asynchronous.
     */
    public void connectService() {
        mConnected = true;
        mListener.onConnected();
    }

    boolean isConnected() {
        return mConnected;
    }
}
