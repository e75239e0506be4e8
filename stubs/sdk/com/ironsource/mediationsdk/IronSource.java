/*
 * Stand-in for the IronSource mediation SDK (an ad service that can't be had here). It keeps the
 * user id, app key and whether the app is resumed; the offer wall is an activity started once the
 * SDK is initialised.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Intent;

public class IronSource {
    public static final String OFFERWALL_ACTION = "com.ironsource.OFFERWALL";

    private static volatile String ms_userId;
    private static volatile String ms_appKey;
    private static volatile Activity ms_activity;
    private static volatile boolean ms_resumed;

    public static void setUserId(String userId) { ms_userId = userId; }

    public static void init(Activity activity, String appKey) {
        ms_activity = activity;
        ms_appKey = appKey;
    }

    public static void onPause(Activity activity) { ms_resumed = false; }

    public static void onResume(Activity activity) { ms_resumed = true; }

    public static void showOfferwall() {
        if (ms_appKey != null) {
            ms_activity.startActivity(new Intent(OFFERWALL_ACTION).putExtra("userId", ms_userId));
        }
    }

    public static String getUserId() { return ms_userId; }

    public static String getAppKey() { return ms_appKey; }

    public static boolean isResumed() { return ms_resumed; }
}
