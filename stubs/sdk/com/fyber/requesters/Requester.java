/*
 * Stand-in for the Fyber SDK's requesters: once Fyber is started, a request finds an ad of its
 * format, handed over as the intent of the ad's activity; before that it errs. The callback runs
 * on the main thread.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

public abstract class Requester {
    public static final String AD_ACTION = "com.fyber.ads.SHOW";

    private final RequestCallback m_callback;
    private final AdFormat m_format;

    Requester(RequestCallback callback, AdFormat format) {
        m_callback = callback;
        m_format = format;
    }

    public void request(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!Fyber.isStarted()) {
                m_callback.onRequestError(RequestError.SDK_NOT_STARTED);
            } else {
                m_callback.onAdAvailable(new Intent(AD_ACTION).putExtra("format", m_format.name()));
            }
        });
    }
}
