/* Stand-in for the Fyber SDK's FyberLogger. */
package com.fyber.utils;

public class FyberLogger {
    private static boolean ms_enabled;

    public static void enableLogging(boolean enabled) { ms_enabled = enabled; }
}
