/*
 * Stand-in for the Tapjoy ad SDK (an ad service that can't be had here). connect succeeds for a
 * non-empty SDK key and fails otherwise.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    private static volatile boolean ms_connected;
    private static volatile String ms_userId;
    private static volatile Activity ms_activity;

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        ms_connected = sdkKey != null && !sdkKey.isEmpty();
        if (ms_connected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
        return ms_connected;
    }

    public static boolean isConnected() { return ms_connected; }

    public static void setUserID(String userId) { ms_userId = userId; }

    public static String getUserID() { return ms_userId; }

    public static void onActivityStart(Activity activity) { ms_activity = activity; }

    public static void onActivityStop(Activity activity) {
        if (ms_activity == activity) {
            ms_activity = null;
        }
    }
}
