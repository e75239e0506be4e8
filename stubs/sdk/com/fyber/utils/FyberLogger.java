/* Stand-in for the Fyber SDK's FyberLogger: there is no SDK log to switch. */
package com.fyber.utils;

public class FyberLogger {
    public static void enableLogging(boolean enabled) { }
}
