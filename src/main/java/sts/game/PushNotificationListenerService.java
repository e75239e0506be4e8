/*
 * Turns each received cloud message into an add broadcast for the notification receiver, so pushed
 * text is stacked, filtered by settings and saved like local messages, tagged with key crc 1,
 * instance key -1 and restored false.
 */
package sts.game;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public abstract class PushNotificationListenerService
    extends GcmListenerService
{
    private static final boolean ms_debug = false;

    @Override
    public void onMessageReceived(
            String from,
            Bundle data)
    {
        // Null when the payload has no message key; the receiver then shows nothing, since it
        // requires a long message.
        String message = data.getString("message");

        Intent intent = new Intent(this.getApplicationContext(), NotificationReceiver.ms_notificationReceiverClass);
        intent.setAction(NotificationReceiver.ms_addAction);
        intent.setPackage(GameActivity.ms_packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("short_message", message);
        intent.putExtra("long_message", message);
        intent.putExtra("notification_key_crc", 1);
        intent.putExtra("instance_key", -1);
        intent.putExtra("restored_from_the_past", false);

        this.sendBroadcast(intent);
    }
}
