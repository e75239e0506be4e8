/*
 * Stand-in for Google Play services' PendingResult: the result is ready at once and its callback
 * runs on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R m_result;

    public PendingResult(R result) { m_result = result; }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(m_result));
    }
}
