/*
 * Keeps the game's notification settings and its list of scheduled local notifications in a
 * private SharedPreferences file. It also turns NotificationData entries into AlarmManager alarms
 * that broadcast to NotificationReceiver. load reads the flags and list back, and
 * scheduleNotifications cancels alarms for given key pairs, empties the list and schedules a new
 * set. save writes the flags and the list after dropping entries whose time has passed. An alarm
 * is found again through its request code from NotificationData.buildPendingIntentKey plus the
 * receiver class, action and package, so cancelling and scheduling must build matching intents.
 */
package sts.game;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

public class LocalNotificationManager
{
    private static final boolean ms_debug = false;
    /**
     * The preferences file name is the package name followed by ".local_notifications".
     */
    private static String ms_localNotificationDataPreferencesFile = GameActivity.ms_packageName + ".local_notifications";

    private boolean m_notificationsPreferenceExists = false;
    private boolean m_localNotificationsEnabled = false;
    private boolean m_pushNotificationsEnabled = false;
    private boolean m_notificationSoundEnabled = false;
    private boolean m_notificationVibrateEnabled = false;
    private NotificationList m_localNotificationList = new NotificationList();

    LocalNotificationManager()
    {
    }

    public void load( Context context )
    {
        // The list is emptied first, so calling load twice does not duplicate entries.
        m_localNotificationList.clear();

        SharedPreferences prefs = context.getSharedPreferences( ms_localNotificationDataPreferencesFile, Context.MODE_PRIVATE );

        // Only the existence flag defaults to false; every enable flag defaults to true when no
        // value is stored.
        m_notificationsPreferenceExists = prefs.getBoolean( "notifications_preference_exists", false );
        m_localNotificationsEnabled = prefs.getBoolean( "local_notifications_enabled", true );
        m_pushNotificationsEnabled = prefs.getBoolean( "push_notifications_enabled", true );
        m_notificationSoundEnabled = prefs.getBoolean( "notification_sound_enabled", true );
        m_notificationVibrateEnabled = prefs.getBoolean( "notification_vibrate_enabled", true );

        m_localNotificationList.load( prefs );
    }

    public void save( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences( ms_localNotificationDataPreferencesFile,  Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();

        long tsCurrent = System.currentTimeMillis();

        // Clearing first makes the file hold exactly the flags and list written below, with no
        // keys left from an earlier save.
        editor.clear();

        editor.putBoolean( "notifications_preference_exists", m_notificationsPreferenceExists );
        editor.putBoolean( "local_notifications_enabled", m_localNotificationsEnabled );
        editor.putBoolean( "push_notifications_enabled", m_pushNotificationsEnabled );
        editor.putBoolean( "notification_sound_enabled", m_notificationSoundEnabled );
        editor.putBoolean( "notification_vibrate_enabled", m_notificationVibrateEnabled );

        // Remove all notifications which timestamp has already passed.
        for ( Iterator<NotificationData> iter = m_localNotificationList.iterator(); iter.hasNext(); )
        {
            NotificationData lnd = iter.next();
            // Timestamps are stored in seconds and compared with currentTimeMillis, so a timestamp
            // of 100 becomes 100000 ms; an entry whose time has already passed is dropped.
            long notificationTime = lnd.m_timestamp * 1000;
            if ( notificationTime <= tsCurrent )
            {
                iter.remove();
            }
        }

        m_localNotificationList.save( editor );

        // apply writes the file asynchronously and does not report failure.
        editor.apply();
    }

    public boolean getNotificationsPreferenceExists()
    {
        return m_notificationsPreferenceExists;
    }

    public void setNotificationsPreferenceExists( boolean notificationsPreferenceExists )
    {
        this.m_notificationsPreferenceExists = notificationsPreferenceExists;
    }

    public boolean getLocalNotificationsEnabled()
    {
        return m_localNotificationsEnabled;
    }

    public void setLocalNotificationsEnabled( boolean localNotificationsEnabled )
    {
        this.m_localNotificationsEnabled = localNotificationsEnabled;
    }

    public boolean getPushNotificationsEnabled()
    {
        return m_pushNotificationsEnabled;
    }

    public void setPushNotificationsEnabled( boolean pushNotificationsEnabled )
    {
        this.m_pushNotificationsEnabled = pushNotificationsEnabled;
    }

    public boolean getNotificationSoundEnabled()
    {
        return m_notificationSoundEnabled;
    }

    public void setNotificationSoundEnabled( boolean notificationSoundEnabled )
    {
        this.m_notificationSoundEnabled = notificationSoundEnabled;
    }

    public boolean getNotificationVibrateEnabled()
    {
        return m_notificationVibrateEnabled;
    }

    public void setNotificationVibrateEnabled( boolean notificationVibrateEnabled )
    {
        this.m_notificationVibrateEnabled = notificationVibrateEnabled;
    }

    /**
     * notificationKeys is a flat array of (key checksum, instance key) pairs, so it must have an
     * even length, and an odd length throws ArrayIndexOutOfBoundsException. Only the listed alarms
     * are cancelled, but the stored list is replaced entirely by the new notifications.
     */
    public void scheduleNotifications( Context context, int[] notificationKeys, NotificationData[] notifications )
    {
        int count = notificationKeys.length;
        for ( int index = 0; index < count; index += 2 )
        {
            int notificationKeyCrc = notificationKeys[index];
            int instanceKey = notificationKeys[index + 1];

            cancelNotification( context, notificationKeyCrc, instanceKey );
        }

        // Remove all locally stored notifications.
        m_localNotificationList.clear();

        // Put newly created notifications in place.
        for ( NotificationData notification : notifications )
            scheduleNotification( context, notification );
    }

    private void cancelNotification( Context context, int notificationKeyCrc, int instanceKey )
    {
        // Get pending intent with the same key we stored with the alarm manager.
        int pendingIntentKey = NotificationData.buildPendingIntentKey( notificationKeyCrc, instanceKey );

        // Action and package must match the scheduled intent for the alarm to be found.
        Intent intent = new Intent( context, NotificationReceiver.ms_notificationReceiverClass );
        intent.setAction( NotificationReceiver.ms_addAction );
        intent.setPackage( GameActivity.ms_packageName );
        // Flags 0 looks up the existing PendingIntent. Extras are not part of the match, so an
        // intent without them still finds the alarm set in scheduleNotification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, pendingIntentKey, intent, 0 );

        AlarmManager am = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        am.cancel( pendingIntent );
    }

    /**
     * A null message, which NotificationData produces when decoding fails, is neither scheduled
     * nor stored.
     */
    private void scheduleNotification( Context context, NotificationData notificationData )
    {
        if ( notificationData.m_messageText == null )
            return;

        long tsCurrent = System.currentTimeMillis();
        // Tells the receiver that the notification's time had already passed when it was
        // scheduled; AlarmManager fires an alarm set in the past immediately.
        boolean restoredFromThePast = (notificationData.m_timestamp * 1000) < tsCurrent;

        // Specify an intent that should be broadcasted when alarm goes off.
        Intent intent = new Intent( context, NotificationReceiver.ms_notificationReceiverClass );
        intent.setAction( NotificationReceiver.ms_addAction );
        intent.setPackage( GameActivity.ms_packageName );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        intent.putExtra( "long_message", notificationData.m_messageText );
        intent.putExtra( "notification_key_crc", notificationData.m_notificationKeyCrc );
        intent.putExtra( "instance_key", notificationData.m_instanceKey );
        intent.putExtra( "restored_from_the_past", restoredFromThePast );

        // Create a pending intent that has the same effect as sending intent.
        int pendingIntentKey = notificationData.buildPendingIntentKey();

        PendingIntent pendingIntent;
        try
        {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so rescheduling a key updates its message and flags.
            pendingIntent = PendingIntent.getBroadcast( context, pendingIntentKey, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        }
        catch ( SecurityException ex )
        {
            Log.d( GameActivity.ms_packageName, "LocalNotificationManager::scheduleLocalNotification: Unable to schedule local notification because of an exception:  " + ex.toString() );
            return;
        }

        AlarmManager am = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
        if ( am != null )
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis( notificationData.m_timestamp * 1000 );

            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
            am.set( AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent );
        }

        // The entry is stored even when no AlarmManager was available.
        m_localNotificationList.add( notificationData );
    }
}
