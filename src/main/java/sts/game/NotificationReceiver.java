/*
 * Keeps one stacked drawer notification in step with a list of visible messages saved in a private
 * preferences file. onReceive first loads that list, then either empties it and cancels the
 * notification on the clear action, or, on the add action while the app is in the background and
 * the user's settings allow that kind of message, replaces the matching entry, appends the new
 * message and rebuilds the notification; each branch saves the list back. Every notification uses
 * the same id, so each rebuild replaces the last one, and dismissing it sends the clear action
 * back here. The public static class, action and resource fields are only read in this class;
 * until the actions are set, neither branch of onReceive matches.
 */
package sts.game;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

public abstract class NotificationReceiver
        extends BroadcastReceiver
{
    /**
     * Receiver and launch classes, action strings and channel id decide which component the delete
     * intent targets, which activity a tap opens, which actions onReceive reacts to and which
     * channel builders use on Android O and later.
     */
    public static Class<?> ms_notificationReceiverClass;
    public static Class<?> ms_notificationLaunchClass;
    public static String ms_clearAction;
    public static String ms_addAction;
    public static String ms_channelId;
    public static final int ms_pushNotificationId = 1;

    /**
     * Fixed id passed to both notify and cancel, so at most one drawer notification from this
     * receiver exists and each update overwrites it.
     */
    private static final int ms_notificationId = 0;
    public static int ms_notificationSmallIcon;
    /**
     * Resource id of a format string that receives the message count as its only argument when
     * more than one message is stacked.
     */
    public static int ms_notificationStackFormatString;

    /**
     * Set once the channel is created, so later calls in the same process skip creation; being
     * static, it resets only when the process restarts.
     */
    private static boolean ms_channelSetupDone;

    private static final boolean ms_debug = false;

    // A list of notifications that are currently visible in the notification drawer.
    private static String ms_visibleNotificationDataPreferencesFile
            = GameActivity.ms_packageName + ".visible_notifications";

    /**
     * The file, not this field, carries the list between broadcasts: it is loaded at the start of
     * each onReceive and written back after any change.
     */
    private NotificationList m_notifications
            = new NotificationList();


    /**
     * Returns the system notification manager, or null if none is available; on Android O and
     * later it also registers the channel once per process before returning, since notifications
     * posted to a channel that doesn't exist are not shown.
     */
    NotificationManager
    getNotificationManager(
            Context context)
    {
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (!ms_channelSetupDone)
                {
                    // Channel name and description are string resources looked up by name through
                    // GameActivity.getResource.
                    CharSequence name = context.getString(GameActivity.getResource("string", "notification_channel_name"));
                    String description = context.getString(GameActivity.getResource("string", "notification_channel_description"));
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(ms_channelId, name, importance);
                    channel.setDescription(description);
                    channel.enableVibration(true);

                    // The channel, if it exists already, isn't recreated.
                    notificationManager.createNotificationChannel(channel);
                    ms_channelSetupDone = true;
                }
            }
        }

        return notificationManager;
    }


    @Override
    public void
    onReceive(
            Context context,
            Intent intent)
    {
        // Broadcasts without an action are ignored before anything is loaded.
        if (intent.getAction() == null)
        {
            return;
        }

        // Loading before either branch lets an add stack onto earlier messages; without it the
        // list would start empty and the notification would show only the newest message.
        load(context);

        if (intent.getAction().equals(ms_clearAction))
        {
            // Clear action: empty the list, remove the drawer notification, then persist the empty
            // list.
            m_notifications.clear();
            cancelNotification(context);

            save(context);
        }
        else if (intent.getAction().equals(ms_addAction))
        {
            // A fresh manager reads the user's notification settings from storage for the checks
            // below.
            LocalNotificationManager localNotificationManager
                    = new LocalNotificationManager();
            localNotificationManager.load(context);

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                String longMessage = extras.getString("long_message");
                // Missing extras fall back to the Bundle defaults: 0 for the ints and false for
                // the boolean.
                int notificationKeyCrc = extras.getInt("notification_key_crc");
                int instanceKey = extras.getInt("instance_key");
                boolean restoredFromThePast = extras.getBoolean("restored_from_the_past");

                // Nothing is shown, changed or saved while the app is in the foreground or when no
                // long message was sent. Past that, the message goes through only if no
                // notification preference has been stored yet or the matching toggle is on: key
                // crc 1 is checked against the push setting, every other crc against the local
                // setting, so a push with push notifications turned off is dropped.
                if (!GameActivity.ms_applicationInForeground
                        && longMessage != null)
                {
                    //
                    // Check if the user has disabled us.
                    //

                    if (!localNotificationManager.getNotificationsPreferenceExists()
                            || ((notificationKeyCrc != 1)
                                    && localNotificationManager.getLocalNotificationsEnabled())
                            || ((notificationKeyCrc == 1)
                                    && localNotificationManager.getPushNotificationsEnabled()))
                    {
                        // Messages marked as restored from the past never play sound or vibrate,
                        // whatever the settings say.
                        boolean enableNotificationSound = !restoredFromThePast
                                && (localNotificationManager.getNotificationSoundEnabled());
                        boolean enableNotificationVibrate = !restoredFromThePast
                                && (localNotificationManager.getNotificationVibrateEnabled());

                        //
                        // Remove any existing notification that's about the same event.
                        //

                        NotificationData existingNotificationData = m_notifications.find(notificationKeyCrc, instanceKey);
                        // The entry find returns for this key crc and instance key is removed
                        // first, then the new message is appended with the current time in whole
                        // seconds, so it sits at the end where updateNotification treats it as the
                        // newest.
                        if (existingNotificationData != null)
                        {
                            m_notifications.remove(existingNotificationData);
                        }

                        //
                        // Update the notifications list.
                        //

                        m_notifications.add(new NotificationData(notificationKeyCrc, instanceKey, longMessage, System.currentTimeMillis() / 1000));

                        //
                        // Build/update the notification.
                        //

                        updateNotification(context, enableNotificationSound, enableNotificationVibrate);

                        // Saved after posting, so the stored list matches what the drawer shows.
                        save(context);
                    }
                }
            }
        }
    }


    /**
     * Used only below Android O: lights are always requested, sound and vibration only when
     * allowed; bits are ORed in so defaults already set are kept.
     */
    private static void
    setNotificationDefaultsDeprecated(
            Notification notification,
            boolean enableNotificationSound,
            boolean enableNotificationVibrate)
    {
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        if (enableNotificationSound)
        {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (enableNotificationVibrate)
        {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }


    @SuppressWarnings("deprecation")
    private static Notification.Builder
    createNotificationBuilderDeprecated(
            Context context)
    {
        return new Notification.Builder(context);
    }


    /**
     * Needs ms_channelId; the channel itself is registered in getNotificationManager, which runs
     * before notify.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification.Builder
    createNotificationBuilderNonDeprecated(
            Context context)
    {
        return new Notification.Builder(context, ms_channelId);
    }


    /**
     * Chooses the channel-aware constructor on Android O and later and the context-only
     * constructor before it.
     */
    private static Notification.Builder
    createNotificationBuilder(
            Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return createNotificationBuilderNonDeprecated(context);
        }

        return createNotificationBuilderDeprecated(context);
    }


    /**
     * Does nothing for a null context or an empty list. The last list entry counts as the newest:
     * it supplies the ticker, the single-message text and the tap intent's extras.
     */
    private void
    updateNotification(
            Context context,
            boolean enableNotificationSound,
            boolean enableNotificationVibrate)
    {
        if ((context != null) && !m_notifications.isEmpty())
        {
            //
            // Set the notification defaults.
            //

            NotificationData latestNotificationData =
                    m_notifications.get(m_notifications.size() - 1);

            Notification.Builder
                    builder = createNotificationBuilder(context);

            builder.setSmallIcon(ms_notificationSmallIcon);
            builder.setColor(Color.rgb(238, 204, 68));
            builder.setContentTitle(GameActivity.ms_applicationName);
            builder.setAutoCancel(true);

            // With two or more messages the content text is the stack format string filled with
            // the count, e.g. three entries pass 3 to String.format, and the expanded inbox view
            // lists every message text in list order.
            if (m_notifications.size() > 1)
            {
                String notificationStackText = String.format(
                        context.getResources().getText(ms_notificationStackFormatString).toString(),
                        m_notifications.size());
                builder.setContentText(notificationStackText);

                Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                for (NotificationData notificationData : m_notifications)
                {
                    inboxStyle.addLine(notificationData.m_messageText);
                }
                builder.setStyle(inboxStyle);
            }
            else
            {
                builder.setContentText(latestNotificationData.m_messageText);
            }

            builder.setTicker(latestNotificationData.m_messageText);

            Intent launchIntent = new Intent(context, ms_notificationLaunchClass);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Key crc 1 marks a push message and any other non-zero crc a local one; crc 0 gets no
            // launch type, but the crc itself is always added.
            if (latestNotificationData.m_notificationKeyCrc == 1)
            {
                launchIntent.putExtra("notification_launch_type", "push_notification");
            }
            else if (latestNotificationData.m_notificationKeyCrc != 0)
            {
                launchIntent.putExtra("notification_launch_type", "local_notification");
            }
            launchIntent.putExtra("notification_key_crc", latestNotificationData.m_notificationKeyCrc);

            // The request code comes from the latest entry's buildPendingIntentKey, because
            // PendingIntent.getActivity matches existing pending intents by request code and
            // intent while ignoring extras.
            PendingIntent launchPendingIntent = PendingIntent.getActivity(
                    context,
                    latestNotificationData.buildPendingIntentKey(),
                    launchIntent,
                    0);

            builder.setContentIntent(launchPendingIntent);

            // Dismissing the notification broadcasts the clear action to the receiver class,
            // limited to the app's own package, so the saved list empties when the user swipes it
            // away.
            Intent deleteIntent = new Intent(context, ms_notificationReceiverClass);
            deleteIntent.setPackage(GameActivity.ms_packageName);
            deleteIntent.setAction(ms_clearAction);

            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    deleteIntent,
                    0);
            builder.setDeleteIntent(deletePendingIntent);

            // Build the notification.

            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                // From Android O on, sound and vibration come from the channel instead.
                setNotificationDefaultsDeprecated(notification, enableNotificationSound, enableNotificationVibrate);
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // show the notification!

            NotificationManager notificationManager
                    = getNotificationManager(context);
            if (notificationManager != null)
            {
                notificationManager.notify(ms_notificationId, notification);
            }
        }
    }


    /**
     * Cancels by the same fixed id used in notify; does nothing if the manager is unavailable.
     */
    private void
    cancelNotification(
            Context context)
    {
        NotificationManager notificationManager
                = getNotificationManager(context);
        if (notificationManager != null)
        {
            notificationManager.cancel(ms_notificationId);
        }
    }


    /**
     * Reads the list from the private preferences file named after the package.
     */
    private void
    load(
            Context context)
    {
        SharedPreferences preferences
                = context.getSharedPreferences(ms_visibleNotificationDataPreferencesFile, Context.MODE_PRIVATE);
        m_notifications.load(preferences);
    }


    private void
    save(
            Context context)
    {
        SharedPreferences preferences
                = context.getSharedPreferences(ms_visibleNotificationDataPreferencesFile, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor
                = preferences.edit();
        // Clearing first removes entries no longer in the list from the file; apply then writes
        // the changes asynchronously.
        editor.clear();
        m_notifications.save(editor);

        editor.apply();
    }
}
