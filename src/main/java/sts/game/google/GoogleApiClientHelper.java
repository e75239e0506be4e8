/*
 * Wraps one GoogleApiClient whose connection callbacks all come back to this helper, and turns
 * them into the listener's sign-in succeeded or failed calls. setup must run before any other
 * method, because it builds the client that every other method uses. The activity-result callback
 * for the sign-in screen is registered lazily, once, and its code is reused until
 * unsubscribeFromResultCodes drops it. m_userInitiatedSignIn is set by beginUserInitiatedSignIn
 * and cleared by onConnected or by launching a resolution.
 */
package sts.game.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Vector;

import sts.game.GameActivity;

/**
 * Owns the GoogleApiClient for the game. A sign-in the user asked for resolves a failed connection
 * through the sign-in screen, whose result comes back through a request code registered with the
 * activity; RESULT_OK connects again and anything else reports a failed sign-in. Connections made
 * by onStart report their failures without showing any screen.
 */
public class GoogleApiClientHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public interface GoogleApiClientHelperListener {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    /**
     * A bit flag tested against the clients mask in setup: a mask of 1 adds the Games API, and 0
     * adds none.
     */
    public static final int CLIENT_GAMES = 1;

    private final GameActivity m_activity;
    private final int m_clients;
    private final Vector<Scope> m_scopes;
    private final String m_packageName;
    private boolean m_debugLog;
    private GoogleApiClient m_client;
    private GoogleApiClientHelperListener m_listener;
    private boolean m_userInitiatedSignIn;
    /**
     * Zero means no callback is registered. A nonzero value is the code that
     * registerRequestCallback returned, and it is reused for every later resolution.
     */
    private int m_resolutionRequestCode;

    public GoogleApiClientHelper(GameActivity activity, int clients, Vector<Scope> scopes, String packageName) {
        m_activity = activity;
        m_clients = clients;
        m_scopes = scopes;
        m_packageName = packageName;
    }

    public void enableDebugLog(boolean enabled) {
        m_debugLog = enabled;
    }

    public void setup(GoogleApiClientHelperListener listener) {
        m_listener = listener;

        // The helper is passed as both the connection callbacks and the failure listener, so every
        // connect outcome lands in onConnected or onConnectionFailed below.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_activity, this, this);
        if ((m_clients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        for (Scope scope : m_scopes) {
            builder.addScope(scope);
        }
        m_client = builder.build();
    }

    public GoogleApiClient getApiClient() {
        return m_client;
    }

    public boolean isConnecting() {
        return m_client.isConnecting();
    }

    public void beginUserInitiatedSignIn() {
        debugLog("beginUserInitiatedSignIn");
        m_userInitiatedSignIn = true;

        // When already connected, success is reported at once without reconnecting. The flag then
        // stays set until a later onConnected or resolution clears it.
        if (m_client.isConnected()) {
            m_listener.onSignInSucceeded();
        } else {
            m_client.connect();
        }
    }

    public void onStart(Activity activity) {
        debugLog("onStart");
        m_client.connect();
    }

    public void onStop() {
        debugLog("onStop");
        m_client.disconnect();
    }

    public void signOut() {
        // Games.signOut is only called on a connected client; the disconnect runs either way.
        if (m_client.isConnected()) {
            Games.signOut(m_client);
        }
        m_client.disconnect();
    }

    public void disconnect() {
        m_client.disconnect();
    }

    public void unsubscribeFromResultCodes() {
        // Resetting the code to zero means a later user sign-in failure registers a fresh
        // callback.
        if (m_resolutionRequestCode != 0) {
            m_activity.unregisterRequestCallback(m_resolutionRequestCode);
            m_resolutionRequestCode = 0;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        m_userInitiatedSignIn = false;
        m_listener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended: " + cause);
        // A suspended connection is reconnected straight away, and its outcome comes back through
        // onConnected or onConnectionFailed.
        m_client.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result.getErrorCode());

        // Connections begun by onStart or by a reconnect have the flag clear, so they only report
        // failure. So does any failure without a resolution.
        if (!m_userInitiatedSignIn || !result.hasResolution()) {
            m_listener.onSignInFailed();
            return;
        }

        // The sign-in screen is asked for once per user request.
        m_userInitiatedSignIn = false;

        // The callback reads the fields when it runs, not values captured at registration, so one
        // registration serves every later resolution.
        if (m_resolutionRequestCode == 0) {
            m_resolutionRequestCode = m_activity.registerRequestCallback(new GameActivity.RequestCallback() {
                @Override
                public void execute(int resultCode, Intent data) {
                    debugLog("sign-in resolution result: " + resultCode);
                    // RESULT_OK starts a fresh connect whose outcome arrives through the callbacks
                    // above. A cancel or any other code reports failure.
                    if (resultCode == Activity.RESULT_OK) {
                        m_client.connect();
                    } else {
                        m_listener.onSignInFailed();
                    }
                }
            });
        }

        try {
            // The screen's result returns to the activity under this code, which routes it to the
            // callback registered above.
            result.startResolutionForResult(m_activity, m_resolutionRequestCode);
        } catch (IntentSender.SendIntentException e) {
            m_listener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (m_debugLog) {
            Log.d(m_packageName, "GoogleApiClientHelper: " + message);
        }
    }
}
