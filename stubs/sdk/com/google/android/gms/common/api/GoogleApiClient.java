/*
 * Stand-in for Google Play services' GoogleApiClient. Sign-in is plain: connect succeeds once the
 * user has picked an account on the sign-in screen (signInUser, which a caller plays), and fails
 * with a SIGN_IN_REQUIRED result whose resolution is that screen otherwise. The account is kept
 * per install until Games.signOut. Callbacks run on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Connecting only reads one stored sign-in flag: the apis and scopes given to the Builder are kept
 * but never read, and build() accepts a client with no api, which Play services refuses.
 */
public class GoogleApiClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.SIGN_IN";
    private static final String ms_preferences = "com.google.android.gms.account";

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context m_context;
        private final ConnectionCallbacks m_callbacks;
        private final OnConnectionFailedListener m_failedListener;
        private final List<Api> m_apis = new ArrayList<Api>();
        private final List<Scope> m_scopes = new ArrayList<Scope>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            m_context = context;
            m_callbacks = callbacks;
            m_failedListener = failedListener;
        }

        public Builder addApi(Api api) { m_apis.add(api); return this; }

        public Builder addScope(Scope scope) { m_scopes.add(scope); return this; }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }

    private final Builder m_builder;
    private volatile boolean m_connecting;
    private volatile boolean m_connected;

    private GoogleApiClient(Builder builder) { m_builder = builder; }

    public Context getContext() { return m_builder.m_context; }

    public void connect() {
        if (m_connected || m_connecting) {
            return;
        }
        m_connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!m_connecting) {
                return;
            }
            m_connecting = false;
            if (isSignedIn(getContext())) {
                m_connected = true;
                m_builder.m_callbacks.onConnected(null);
            } else {
                m_builder.m_failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(SIGN_IN_ACTION)));
            }
        });
    }

    public void disconnect() {
        m_connecting = false;
        m_connected = false;
    }

    public boolean isConnected() { return m_connected; }

    public boolean isConnecting() { return m_connecting; }

    /** The user picks an account on the sign-in screen. */
    public static void signInUser(Context context) {
        setSignedIn(context, true);
    }

    /**
     * The flag lives in this app's preferences, so every client in the app sees the same sign-in.
     */
    public static void setSignedIn(Context context, boolean signedIn) {
        context.getApplicationContext().getSharedPreferences(ms_preferences, Context.MODE_PRIVATE).edit().putBoolean("signed_in", signedIn).commit();
    }

    public static boolean isSignedIn(Context context) {
        return context.getApplicationContext().getSharedPreferences(ms_preferences, Context.MODE_PRIVATE).getBoolean("signed_in", false);
    }
}
