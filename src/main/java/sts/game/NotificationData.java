/*
 * Holds one local notification, made of a key checksum, an instance key, message text and a time
 * in seconds. It also defines how the two keys turn into the PendingIntent request code shared by
 * scheduling and cancelling.
 */
package sts.game;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public class NotificationData
{
    final public String m_messageText;
    final public int m_notificationKeyCrc;
    final public int m_instanceKey;
    /**
     * In seconds; LocalNotificationManager multiplies it by 1000 for the alarm time.
     */
    final public long m_timestamp;

    /**
     * With instanceKey -1, the key checksum is used unchanged. Otherwise the CRC32 of
     * "crc:instance" is narrowed to int, so key 5 with instance 2 hashes "5:2", and the result may
     * be negative.
     */
    public static int buildPendingIntentKey( int notificationKeyCrc, int instanceKey )
    {
        if ( instanceKey == -1 )
            return notificationKeyCrc;

        String notificationKeyCrcStr = Integer.toString( notificationKeyCrc );
        String instanceKeyStr = Integer.toString( instanceKey );
        String pendingIntentKeyStr = notificationKeyCrcStr + ":" + instanceKeyStr;

        CRC32 crc32 = new CRC32();
        crc32.update( pendingIntentKeyStr.getBytes() );
        return (int)crc32.getValue();
    }

    NotificationData( int notificationKeyCrc, int instanceKey, String messageText, long timestamp )
    {
        m_notificationKeyCrc = notificationKeyCrc;
        m_instanceKey = instanceKey;
        m_messageText = messageText;
        m_timestamp = timestamp;
    }

    /**
     * If UTF-8 decoding throws, m_messageText stays null, and scheduleNotification then skips this
     * entry.
     */
    public NotificationData( int notificationKeyCrc, int instanceKey, byte[] messageText, long timestamp )
    {
        m_notificationKeyCrc = notificationKeyCrc;
        m_instanceKey = instanceKey;
        m_timestamp = timestamp;

        String messageStr = null;

        try
        {
            messageStr = new String( messageText, "UTF-8" );
        }
        catch( UnsupportedEncodingException ex )
        {
        }

        m_messageText = messageStr;
    }

    public int buildPendingIntentKey()
    {
        return buildPendingIntentKey( m_notificationKeyCrc, m_instanceKey );
    }
}
