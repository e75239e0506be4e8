/*
 * Stand-in for the Fyber ad SDK (an ad service that can't be had here). start() marks the SDK
 * started for its app id; requests made before that fail.
 */
package com.fyber;

import android.app.Activity;

public class Fyber {
    private static volatile String ms_startedAppId;

    private final String m_appId;

    private Fyber(String appId) {
        m_appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withUserId(String userId) { return this; }

    public Fyber withSecurityToken(String securityToken) { return this; }

    public Fyber start() {
        if (m_appId == null || m_appId.isEmpty()) {
            throw new IllegalArgumentException("Fyber needs an app id");
        }
        ms_startedAppId = m_appId;
        return this;
    }

    public static boolean isStarted() { return ms_startedAppId != null; }
}
