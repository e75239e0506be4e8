/*
 * Stand-in for Google Play services' ConnectionResult (no registry here serves play-services).
 * The resolution is the intent of the sign-in screen, started for a result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int m_errorCode;
    private final Intent m_resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        m_errorCode = errorCode;
        m_resolution = resolution;
    }

    public int getErrorCode() { return m_errorCode; }

    public boolean hasResolution() { return m_resolution != null; }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (m_resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        activity.startActivityForResult(m_resolution, requestCode);
    }
}
