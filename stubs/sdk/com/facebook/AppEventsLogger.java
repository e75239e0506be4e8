/* Stand-in for the Facebook SDK's AppEventsLogger: it only keeps whether the app is active. */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    private static volatile boolean ms_active;

    public static void activateApp(Context context) { ms_active = true; }

    public static void deactivateApp(Context context) { ms_active = false; }

    public static boolean isAppActive() { return ms_active; }
}
