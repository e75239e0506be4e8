package sts.game;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The notifications kept by LocalNotificationManager and NotificationReceiver, in the order they
 * were added. Each entry is stored in the given preferences under its index, so the list survives
 * a restart of the process.
 */
public class NotificationList
        extends ArrayList<NotificationData>
{
    private static final String ms_countKey = "notification_count";

    /**
     * Returns the first entry with this key crc and instance key, or null.
     */
    public NotificationData find( int notificationKeyCrc, int instanceKey )
    {
        for ( NotificationData notification : this )
        {
            if ( notification.m_notificationKeyCrc == notificationKeyCrc && notification.m_instanceKey == instanceKey )
                return notification;
        }

        return null;
    }

    /**
     * Replaces the list with the entries stored by save.
     */
    public void load( SharedPreferences prefs )
    {
        clear();

        int count = prefs.getInt( ms_countKey, 0 );
        for ( int index = 0; index < count; ++ index )
        {
            String prefix = "notification_" + index + "_";
            String message = prefs.getString( prefix + "message", null );

            if ( message != null )
                add( new NotificationData( prefs.getInt( prefix + "key_crc", 0 ), prefs.getInt( prefix + "instance_key", -1 ), message, prefs.getLong( prefix + "timestamp", 0 ) ) );
        }
    }

    public void save( SharedPreferences.Editor editor )
    {
        editor.putInt( ms_countKey, size() );

        for ( int index = 0; index < size(); ++ index )
        {
            NotificationData notification = get( index );
            String prefix = "notification_" + index + "_";

            editor.putInt( prefix + "key_crc", notification.m_notificationKeyCrc );
            editor.putInt( prefix + "instance_key", notification.m_instanceKey );
            editor.putString( prefix + "message", notification.m_messageText );
            editor.putLong( prefix + "timestamp", notification.m_timestamp );
        }
    }
}
