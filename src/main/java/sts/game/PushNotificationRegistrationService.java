/*
 * Runs once per start intent on the IntentService worker thread: it fetches the instance-ID token
 * for the game's sender id, then broadcasts it under the token receiver's update action and token
 * key. A failed fetch is only logged and sends no broadcast.
 */
package sts.game;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Asks the push service for this app's token in the background and broadcasts it to the game
 * activity's PushNotificationDeviceTokenReceiver.
 */
public abstract class PushNotificationRegistrationService
    extends IntentService
{
    /**
     * The concrete subclass to start. PushNotificationTokenRefreshService reads it when a token is
     * refreshed, because this class itself is abstract.
     */
    public static Class ms_pushNotificationRegistrationClass;

    public PushNotificationRegistrationService()
    {
        // The name only labels the IntentService's worker thread.
        super("PushNotificationRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            String token = InstanceID.getInstance(this).getToken(GameActivity.ms_gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Intent tokenIntent = new Intent(GameActivity.PushNotificationDeviceTokenReceiver.ms_updateAction);
            // setPackage keeps the broadcast, which carries the token, inside the game's own
            // package.
            tokenIntent.setPackage(GameActivity.ms_packageName);
            tokenIntent.putExtra(GameActivity.PushNotificationDeviceTokenReceiver.ms_tokenKey, token);
            sendBroadcast(tokenIntent);
        }
        catch (IOException e)
        {
            Log.w(GameActivity.ms_packageName, "Unable to retrieve the push notification token: " + e.toString());
        }
    }
}
