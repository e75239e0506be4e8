/*
 * Stand-in for the Tapjoy SDK's TJPlacement. Once Tapjoy is connected, requested content becomes
 * ready on the main thread. Showing it starts the content's activity, plays a video placement's
 * video to its end and then dismisses the content.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    public static final String SHOW_ACTION = "com.tapjoy.SHOW_CONTENT";

    private final Context m_context;
    private final String m_name;
    private final TJPlacementListener m_listener;
    private TJPlacementVideoListener m_videoListener;
    private volatile boolean m_contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        m_context = context;
        m_name = name;
        m_listener = listener;
    }

    public String getName() { return m_name; }

    public void setVideoListener(TJPlacementVideoListener listener) { m_videoListener = listener; }

    public boolean isContentReady() { return m_contentReady; }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!Tapjoy.isConnected()) {
                m_listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected"));
                return;
            }
            m_listener.onRequestSuccess(this);
            m_contentReady = true;
            m_listener.onContentReady(this);
        });
    }

    public void showContent() {
        if (!m_contentReady) {
            return;
        }
        m_contentReady = false;
        m_listener.onContentShow(this);
        m_context.startActivity(new Intent(SHOW_ACTION).putExtra("placement", m_name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (m_videoListener != null) {
            m_videoListener.onVideoStart(this);
            m_videoListener.onVideoComplete(this);
        }
        m_listener.onContentDismiss(this);
    }
}
