package com.samsung.android.sdk.healthdata;

// Stand-in for the Samsung Health SDK (not served by any registry): the pending result of a
// request, handed to its listener once one is set.
public interface HealthResultHolder<T> {
    interface ResultListener<T> {
        void onResult(T result);
    }

    void setResultListener(ResultListener<T> listener);
}
