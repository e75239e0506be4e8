/*
 * Stand-in for the Facebook SDK's Session, a sign-in service that can't be had here. There is no
 * cached login. A login with UI starts the login screen for result with request code 0xface; the
 * session opens when that result is RESULT_OK and closes otherwise. New read permissions are
 * granted at once.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        private final List<String> m_permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            m_permissions = permissions;
        }
    }

    private static Session ms_activeSession;

    private final StatusCallback m_callback;
    private final Set<String> m_permissions = new HashSet<String>();
    private SessionState m_state = SessionState.CREATED;
    private String m_accessToken;

    private Session(List<String> permissions, StatusCallback callback) {
        m_callback = callback;
        if (permissions != null) {
            m_permissions.addAll(permissions);
        }
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        // Without login UI this always gives null, because this stub caches no token, whereas the
        // SDK opens a session from a cached token when one exists.
        if (!allowLoginUI) {
            return null;
        }

        Session session = new Session(permissions, callback);
        ms_activeSession = session;
        session.setState(SessionState.OPENING, null);
        activity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        return session;
    }

    public static Session getActiveSession() { return ms_activeSession; }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || m_state != SessionState.OPENING) {
            return false;
        }

        if (resultCode == Activity.RESULT_OK) {
            // The data intent is ignored and the token is a random UUID, where the SDK takes the
            // granted token from the login result.
            m_accessToken = UUID.randomUUID().toString();
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
        }
        return true;
    }

    public String getAccessToken() { return m_accessToken; }

    public boolean isOpened() { return m_state.isOpened(); }

    public boolean isPermissionGranted(String permission) { return isOpened() && m_permissions.contains(permission); }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        if (isOpened()) {
            m_permissions.addAll(request.m_permissions);
        }
    }

    public void closeAndClearTokenInformation() {
        m_accessToken = null;
        if (ms_activeSession == this) {
            ms_activeSession = null;
        }
        setState(SessionState.CLOSED, null);
    }

    private void setState(SessionState state, Exception exception) {
        m_state = state;
        if (m_callback != null) {
            m_callback.call(this, state, exception);
        }
    }
}
