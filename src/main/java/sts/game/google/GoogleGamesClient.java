/*
 * Connects the game activity to Google Play Games sign-in and passes a games server auth code to
 * native code. The constructor registers two activity-result callbacks and builds a
 * GoogleApiClientHelper that reports back through onSignInSucceeded and onSignInFailed. A
 * successful sign-in records a flag in shared preferences and calls login(), which requests the
 * auth code and hands it to JNI on the render view's event queue. onStart() starts the helper only
 * if that flag was set by an earlier success, and signOut() clears it. The auth code request runs
 * asynchronously, and an atomic flag stops login() from starting a second request while one is
 * pending.
 */
package sts.game.google;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import sts.game.GameActivity;

/**
 * Wraps GoogleApiClientHelper for the game activity. A null m_gameActivity marks the client as
 * disconnected, so most methods then return early. Once disconnect() runs, only a reconnect-required
 * auth code request sets it again, for the sign-in it restarts.
 */
public class GoogleGamesClient implements GoogleApiClientHelper.GoogleApiClientHelperListener {

    /**
     * Preferences file holding KEY_SIGNED_IN, which stores 1 after a successful sign-in and is
     * removed by signOut; onStart treats any other value, including a missing key (read as 0), as
     * never signed in.
     */
    private final String SHARED_PREFS = GameActivity.ms_packageName + ".GoogleGamesClient_SHARED_PREFS";
    private final String KEY_SIGNED_IN = "KEY_SIGNED_IN";

    /**
     * Set true just before the server auth code request and cleared first in its result callback,
     * so login() calls in between return at once.
     */
    private AtomicBoolean m_awaitingServerAuthCode;

    private final String m_packageName;
    private GameActivity m_gameActivity;
    private GoogleApiClientHelper m_googleApiClientHelper;
    /**
     * Request codes returned by registerRequestCallback; 0 means not registered, and both register
     * and unregister test for 0 so neither acts twice.
     */
    private int m_showAchievementsRequestCode;
    private int m_errorDialogRequestCode;

    /**
     * m_gameActivity is assigned before the two calls below because both return early when it is
     * null; with signInFirst the helper starts a background SignInTask, otherwise sign-in waits
     * for onStart or login().
     */
    public GoogleGamesClient(GameActivity gameActivity, String packageName, boolean signInFirst) {
        m_awaitingServerAuthCode = new AtomicBoolean(false);

        m_gameActivity = gameActivity;
        m_packageName = packageName;
        m_showAchievementsRequestCode = 0;
        m_errorDialogRequestCode = 0;

        registerRequestCallbacks();
        resetGameHelper(signInFirst);
    }

    @Override
    public void onSignInFailed() {
        if (m_gameActivity == null) return;
        Log.w(m_packageName, "Unable to sign in to google play.");
    }

    @Override
    public void onSignInSucceeded() {
        if (m_gameActivity == null) return;
        Log.w(m_packageName, "Google games client connected.");
        // Writing 1 here is what lets later onStart calls start the helper without the user
        // asking.
        SharedPreferences settings = m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_SIGNED_IN, 1);
        editor.apply();

        Log.i(m_packageName, "Logging into Google Play Services");
        login();
    }

    /**
     * Two paths: with a connected client it fetches a server auth code, otherwise it starts
     * user-initiated sign-in, whose success comes back here through onSignInSucceeded.
     */
    public void login() {
        if (m_awaitingServerAuthCode.get())
        {
            return;
        }
        GoogleApiClient client = getClient();
        boolean signedIn = client != null && client.isConnected();

        if (signedIn) {
            m_awaitingServerAuthCode.set(true);
            Log.w(m_packageName, "Retrieving google auth server auth code.");
            Games.getGamesServerAuthCode(client, GameActivity.ms_googleAuthServerClientId)
                    .setResultCallback(result -> {
                        m_awaitingServerAuthCode.set(false);
                        // The pending flag is cleared before this check, so a result that arrives
                        // after disconnect() still lets a later login() request a new code.
                        if (m_gameActivity == null) return;
                        if (result.getStatus().isSuccess()) {
                            final String token = result.getCode();
                            Log.w(m_packageName, "Google games auth token received.");
                            // The token is handed to JNI inside queueEvent, so the native call
                            // runs on the render view's queue rather than inside this result
                            // callback.
                            m_gameActivity.getRenderView().queueEvent(() -> {
                                Log.w(m_packageName, "Passing google games server auth code to JNI.");
                                GameActivity.Jni.onGoogleGamesLogin(token);
                            });
                        } else if (result.getStatus().getStatusCode() == 10001 ||
                                result.getStatus().getStatusCode() == 2)
                        // Reconnect required: drop the current connection and start a fresh sign-in.
                        {
                            Log.i(m_packageName, "reconnect required during auth token retrieval");
                            // Notify the activity before disconnect(), and set m_gameActivity
                            // again after it, so the restarted sign-in's success fetches a token.
                            // The helper survives disconnect(), so sign-in can restart on it.
                            final GameActivity activity = m_gameActivity;
                            m_gameActivity.onGoogleGamesDisconnect();
                            disconnect();
                            m_gameActivity = activity;
                            m_googleApiClientHelper.beginUserInitiatedSignIn();
                        } else {
                            // Only logs; the pending flag is already false, so a later login() can
                            // retry.
                            Log.w(m_packageName, String.format("Failed to retrieve auth token with no resolution (%d: %s)", result.getStatus().getStatusCode(), result.getStatus().getStatusMessage()));
                        }
                    });
        } else {
            // Skipped while the helper is already connecting, so repeated login() calls don't
            // start overlapping sign-ins, and skipped once disconnected.
            if (!m_googleApiClientHelper.isConnecting() && m_gameActivity != null) {
                m_googleApiClientHelper.beginUserInitiatedSignIn();
            }
        }
    }

    /**
     * First-time sign-in must come from login() or signInFirst; this only resumes for users whose
     * earlier sign-in succeeded.
     */
    public void onStart() {
        if (m_gameActivity == null) return;
        SharedPreferences settings = m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (settings.getInt(KEY_SIGNED_IN, 0) != 1) {
            Log.w(m_packageName, "Not starting google games client due not previously being signed in.");
            return;
        }

        Log.w(m_packageName, "Starting google games client.");
        m_googleApiClientHelper.onStart(m_gameActivity);
    }

    public void onStop() {
        Log.w(m_packageName, "Stopping google games client.");
        // Unlike onStart, this does not check m_gameActivity, so the helper is stopped even after
        // disconnect().
        m_googleApiClientHelper.onStop();
    }

    public boolean isConnected() {
        final GoogleApiClient client = getClient();
        return client.isConnected();
    }

    public void showAchievements() {
        Log.i(m_packageName, "GoogleGamesClient:  showAchievements");
        final GoogleApiClient client = getClient();
        if (client.isConnected()) {
            final Intent intent = Games.Achievements.getAchievementsIntent(client);
            if (intent != null) {
                // Uses the request code from registerRequestCallbacks, which was registered with a
                // CheckStateRequestCallback.
                m_gameActivity.startActivityForResult(intent, m_showAchievementsRequestCode);
            }
        }
    }

    public void grantAchievement(String achievementId) {
        Log.i(m_packageName, "GoogleGamesClient:  grantAchievements");
        final GoogleApiClient client = getClient();
        if (client.isConnected()) {
            // The unlock result is not checked, and when the client is not connected the call is
            // silently dropped.
            Games.Achievements.unlock(client, achievementId);
        }
    }

    /**
     * Removing the flag stops onStart from starting the helper automatically on later launches.
     */
    public void signOut() {
        if (m_gameActivity == null) return;
        SharedPreferences settings = m_gameActivity.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KEY_SIGNED_IN);
        editor.apply();

        m_googleApiClientHelper.signOut();
        // Runs last because it nulls m_gameActivity, which the preference access above needs.
        disconnect();
    }

    /**
     * Callbacks are unregistered before m_gameActivity is cleared, because
     * unregisterRequestCallbacks returns early when the field is null.
     */
    public void disconnect() {
        Log.w(m_packageName, "GoogleGamesClient:  Disconnecting google games client.");
        unregisterRequestCallbacks();
        m_gameActivity = null;
        m_googleApiClientHelper.disconnect();
    }

    public boolean isConnecting() { return m_googleApiClientHelper.isConnecting(); }

    private GoogleApiClient getClient() {
        return m_googleApiClientHelper.getApiClient();
    }

    private void showErrorDialog(final int errorCode) {
        // The local copy is used for the null check and to reach the UI thread; the lambda
        // re-checks the field because a disconnect() may run before the posted code.
        final GameActivity activity = m_gameActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (m_gameActivity == null) return;
            Log.w(m_packageName, "Showing Google Play Services error dialog.");
            Dialog dialog = GoogleApiAvailability.getInstance().
                    getErrorDialog(m_gameActivity, errorCode,
                    m_errorDialogRequestCode, null);
            if (dialog != null) {
                dialog.show();
            }
        });
    }

    /**
     * Each code is registered only while still 0, so a second call adds no extra callbacks.
     */
    private void registerRequestCallbacks() {
        if (m_gameActivity == null) return;
        Log.i(m_packageName, "GoogleGamesClient:  registerRequestCallbacks");
        if (m_showAchievementsRequestCode == 0) {
            m_showAchievementsRequestCode = m_gameActivity.registerRequestCallback(new CheckStateRequestCallback());
        }
        if (m_errorDialogRequestCode == 0) {
            m_errorDialogRequestCode = m_gameActivity.registerRequestCallback(new CheckStateRequestCallback());
        }
    }

    private void unregisterRequestCallbacks() {
        if (m_gameActivity == null) return;
        Log.i(m_packageName, "GoogleGamesClient:  unregisterRequestCallbacks");
        if (m_showAchievementsRequestCode != 0) {
            m_gameActivity.unregisterRequestCallback(m_showAchievementsRequestCode);
            m_showAchievementsRequestCode = 0;
        }
        if (m_errorDialogRequestCode != 0) {
            m_gameActivity.unregisterRequestCallback(m_errorDialogRequestCode);
            m_errorDialogRequestCode = 0;
        }
    }

    /**
     * Replaces any existing helper, signing it out and unsubscribing it first; on the constructor
     * path there is none yet. The profile scope is the only one added beyond the games client.
     */
    private void resetGameHelper(boolean signInFirst) {
        if (m_gameActivity == null) return;
        Log.i(m_packageName, "GoogleGamesClient: resetGameHelper");
        if (m_googleApiClientHelper != null) {
            m_googleApiClientHelper.signOut();
            m_googleApiClientHelper.unsubscribeFromResultCodes();
            m_googleApiClientHelper = null;
        }
        Vector<Scope> scopes = new Vector<>();
        scopes.add(new Scope("https://www.googleapis.com/auth/userinfo.profile"));
        m_googleApiClientHelper = new GoogleApiClientHelper(m_gameActivity, GoogleApiClientHelper.CLIENT_GAMES, scopes, m_packageName);
        m_googleApiClientHelper.enableDebugLog(true);
        Log.w(m_packageName, "Initializing google games client helper.");
        m_googleApiClientHelper.setup(this);

        if (signInFirst) {
            // The task checks Play Services availability off the UI thread; showErrorDialog posts
            // the dialog back to the UI thread.
            new SignInTask(m_googleApiClientHelper).execute();
        }
    }

    private class SignInTask extends AsyncTask<Void, Void, Void> {

        private GoogleApiClientHelper m_helper;

        SignInTask(GoogleApiClientHelper helper) {
            m_helper = helper;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final GameActivity activity = m_gameActivity;
            if (activity == null) return null;
            // Acts only if this task's helper is still the current one, so a task created for a
            // helper that resetGameHelper has since replaced does nothing.
            if (m_helper == m_googleApiClientHelper) {
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                int error = api.isGooglePlayServicesAvailable(activity);
                if (error != ConnectionResult.SUCCESS) {
                    Log.w(m_packageName, "Google play services is not available, showing error dialog.");
                    showErrorDialog(error);
                } else {
                    Log.i(m_packageName, "Google play services is available, starting user initiated sign-in.");
                    m_helper.beginUserInitiatedSignIn();
                }
            }
            return null;
        }
    }

    private class CheckStateRequestCallback implements GameActivity.RequestCallback {
        @Override
        public void execute(int resultCode, Intent data) {
            if (m_gameActivity == null) return;
            // Same handling as the reconnect-required branch in login(), notify the activity and
            // then disconnect, but without restarting sign-in; any other result code is ignored.
            if (resultCode == 10001) {
                Log.i(m_packageName, "google games reconnect required, handling disconnect");
                m_gameActivity.onGoogleGamesDisconnect();
                disconnect();
            }
        }
    }
}
