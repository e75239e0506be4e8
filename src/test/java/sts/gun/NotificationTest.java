/*
 * Drives the game activity's local and push notifications under Robolectric. Notifications handed
 * to the renderer become alarms on the shadow alarm manager and entries in a saved list. Firing
 * those alarms while the activity is stopped posts a single notification, id 0, that stacks the
 * visible messages. Tapping it or receiving a push relaunches the activity, and the engine learns
 * of the launch through JNI calls that ShadowJni records. Most tests stop the activity first,
 * because firing in the foreground shows nothing, and start and resume it again at the end.
 */
package sts.gun;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.android.gms.iid.InstanceID;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import sts.game.NotificationData;
import sts.game.NotificationList;
import sts.game.NotificationReceiver;
import sts.host.ShadowJni;
import sts.host.ShadowJni.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends GunCase {
    /**
     * Seconds since the epoch, taken once when the class loads; alarms are set in milliseconds, so
     * a notification due then triggers at IN_AN_HOUR * 1000.
     */
    private static final long IN_AN_HOUR = System.currentTimeMillis() / 1000 + 3600;

    private static NotificationData notification(int crc, int instance, String message, long timestamp) {
        return new NotificationData(crc, instance, message.getBytes(StandardCharsets.UTF_8), timestamp);
    }

    /**
     * Calls idle() straight after scheduling, so the tests check alarms and saved lists only once
     * that work has run.
     */
    private void schedule(int[] keys, NotificationData... notifications) {
        renderer.scheduleNotifications(keys, notifications);
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) gun.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Looks up notification id 0, the only id these tests read; it gives null when nothing has
     * been posted, which the foreground and disabled cases check.
     */
    private Notification shown() {
        return shadowOf((NotificationManager) gun.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private SharedPreferences visibleNotifications() {
        return gun.getSharedPreferences(ReflectionHelpers.<String>getStaticField(NotificationReceiver.class, "ms_visibleNotificationDataPreferencesFile"), Context.MODE_PRIVATE);
    }

    /**
     * Sends every alarm's PendingIntent by hand, as the shadow alarm manager never fires them
     * itself, then idles so the broadcasts are handled.
     */
    private void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarm.operation.send();
        }
        idle();
    }

    @Test
    public void scheduleSetsAlarmsAndSavesTheFutureOnes() {
        // One future alarm with crc 5 and instance 3, which the next schedule call names in its
        // key array.
        schedule(new int[0], notification(5, 3, "Cancelled later", IN_AN_HOUR));
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Uses the constructor that takes a String so the message can be null; this entry must not
        // reach the saved list.
        NotificationData undecodable = ReflectionHelpers.callConstructor(NotificationData.class, ClassParameter.from(int.class, 9),
                ClassParameter.from(int.class, -1), ClassParameter.from(String.class, null), ClassParameter.from(long.class, IN_AN_HOUR));
        // Beside the key array, passes one future notification, one stamped 0, long past, and the
        // null-message one; two alarms are left afterwards.
        schedule(new int[] { 5, 3 }, notification(77, -1, "Come back", IN_AN_HOUR), notification(78, 2, "Long gone", 0), undecodable);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Picks the alarm by trigger time rather than by position, so the test doesn't rely on the
        // order the shadow lists alarms in.
        ShadowAlarmManager.ScheduledAlarm comeBack = scheduled.get(0).getTriggerAtMs() == IN_AN_HOUR * 1000 ? scheduled.get(0) : scheduled.get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, comeBack.getType());
        assertEquals(IN_AN_HOUR * 1000, comeBack.getTriggerAtMs());
        assertEquals("Come back", shadowOf(comeBack.operation).getSavedIntent().getStringExtra("long_message"));

        NotificationList saved = new NotificationList();
        // The saved list holds one entry, so the past notification and the undecodable one were
        // left out of it.
        saved.load(gun.getSharedPreferences("sts.gun.local_notifications", Context.MODE_PRIVATE));
        assertEquals(1, saved.size());
        assertEquals("Come back", saved.get(0).m_messageText);
        assertEquals(77, saved.get(0).m_notificationKeyCrc);
        assertEquals(IN_AN_HOUR, saved.get(0).m_timestamp);
    }

    @Test
    public void alarmsInTheBackgroundStackIntoOneNotification() throws Exception {
        schedule(new int[0], notification(77, -1, "Come back", IN_AN_HOUR));
        fireAlarms();
        assertNull("nothing while in the foreground", shown());

        // Pausing and stopping puts the activity in the background, where a fired alarm does post
        // a notification.
        controller.pause().stop();
        fireAlarms();
        Notification one = shown();
        assertEquals("Full Metal Jackpot", one.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Come back reuses crc 77 and instance -1 of the one already shown, so it replaces that
        // entry: with Energy full that gives 2 lines and the text 2 new messages, not 3.
        schedule(new int[0], notification(77, -1, "Come back", IN_AN_HOUR), notification(80, 4, "Energy full", IN_AN_HOUR));
        fireAlarms();
        Notification stacked = shown();
        assertEquals("2 new messages", stacked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // the clear action, which onStart sends, removes it and its stored list
        controller.start();
        // Idling lets the clear action sent by start be handled before the checks; resume at the
        // end puts the activity back in the foreground.
        idle();
        assertNull(shown());
        NotificationList visible = new NotificationList();
        visible.load(visibleNotifications());
        assertTrue(visible.isEmpty());
        controller.resume();
    }

    @Test
    public void settingsChooseWhichNotificationsShow() throws Exception {
        renderer.setNotificationsPreferenceExists(true);
        renderer.setLocalNotificationsEnabled(false);
        // With the preference marked as set and local notifications off, the alarm fires in the
        // background but posts nothing.
        schedule(new int[0], notification(77, -1, "Come back", IN_AN_HOUR));
        controller.pause().stop();
        fireAlarms();
        assertNull("local notifications are off", shown());

        Bundle push = new Bundle();
        push.putString("message", "Daily bonus");
        // The push listener is created and handed a message bundle directly; push notifications
        // were never switched off, so it still shows.
        Robolectric.buildService(Gun.PushNotificationListenerService.class).create().get().onMessageReceived("sender", push);
        idle();
        assertEquals("Daily bonus", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.start().resume();
    }

    @Test
    public void theSameKeyAndInstanceReplacesTheOldEntry() throws Exception {
        controller.pause().stop();
        for (String message : Arrays.asList("First", "Second")) {
            // Broadcasts the add action straight to the receiver twice with crc 77 and instance 2;
            // the visible list and the shown text keep only the later message.
            Intent add = new Intent(gun, Gun.NotificationReceiver.class).setAction("sts.gun.notification.add")
                    .putExtra("long_message", message).putExtra("notification_key_crc", 77).putExtra("instance_key", 2);
            gun.sendBroadcast(add);
            idle();
        }
        NotificationList visible = new NotificationList();
        visible.load(visibleNotifications());
        assertEquals(1, visible.size());
        assertEquals("Second", visible.get(0).m_messageText);
        assertEquals("Second", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.start().resume();
    }

    @Test
    public void tappingANotificationLaunchesGunWithItsKey() throws Exception {
        controller.pause().stop();
        schedule(new int[0], notification(77, -1, "Come back", IN_AN_HOUR));
        fireAlarms();
        // The notification's content intent, read back from its PendingIntent, is what a tap would
        // send.
        Intent tapped = shadowOf(shown().contentIntent).getSavedIntent();

        launch(tapped);
        Call launched = ShadowJni.await("updateApplicationLaunchedByType");
        assertEquals("local_notification", launched.arg(0));
        assertEquals(77L, launched.arg(1));

        // A new intent to the running activity makes a second engine call: push_notification, 1L
        // and two null arguments.
        controller.newIntent(new Intent(gun, Gun.class).putExtra("notification_launch_type", "push_notification").putExtra("notification_key_crc", 1));
        assertEquals(Arrays.asList("push_notification", 1L, null, null), Arrays.asList(ShadowJni.await("updateApplicationLaunchedByType", 2).args));

        // A view intent whose URI carries request_ids is reported as facebook_request even though
        // its extra says local_notification.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app?request_ids=11,12")).putExtra("notification_launch_type", "local_notification"));
        assertEquals("facebook_request", ShadowJni.await("updateApplicationLaunchedByType", 3).arg(0));
    }

    @Test
    public void notificationSettingsPersistAcrossARestart() {
        // Defaults before anything is set: no preference recorded and all four switches on.
        assertFalse(renderer.getNotificationsPreferenceExists());
        assertTrue(renderer.getLocalNotificationsEnabled() && renderer.getPushNotificationsEnabled()
                && renderer.getNotificationSoundEnabled() && renderer.getNotificationVibrateEnabled());

        renderer.setNotificationsPreferenceExists(true);
        renderer.setPushNotificationsEnabled(false);
        renderer.setNotificationSoundEnabled(false);
        schedule(new int[0]);

        // launch(null) starts the activity afresh, and only the two switches turned off read false
        // there, so the settings outlive the earlier instance.
        launch(null);
        assertTrue(renderer.getNotificationsPreferenceExists());
        assertFalse(renderer.getPushNotificationsEnabled());
        assertFalse(renderer.getNotificationSoundEnabled());
        assertTrue(renderer.getLocalNotificationsEnabled() && renderer.getNotificationVibrateEnabled());
    }

    @Test
    public void pushTokensReachTheEngine() throws Exception {
        // Fetches the token directly to compare with what the registration service hands the
        // engine.
        String token = InstanceID.getInstance(gun).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

        renderer.requestNotificationToken();
        // Robolectric only records started services, so the test takes the intent and runs the
        // registration service itself with startCommand.
        Intent registration = shadowOf(gun).getNextStartedService();
        assertEquals(Gun.PushNotificationRegistrationService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(Gun.PushNotificationRegistrationService.class, registration).create().startCommand(0, 1);
        assertEquals(token, ShadowJni.await("updatePushNotificationDeviceToken").arg(0));

        // A token refresh starts the registration service again; its second engine call carries
        // the same token.
        Robolectric.buildService(Gun.PushNotificationTokenRefreshService.class).create().get().onTokenRefresh();
        Robolectric.buildService(Gun.PushNotificationRegistrationService.class, shadowOf(gun).getNextStartedService()).create().startCommand(0, 2);
        assertEquals(token, ShadowJni.await("updatePushNotificationDeviceToken", 2).arg(0));
    }

    @Test
    public void aPushMessageBecomesANotificationUnderThePushSetting() throws Exception {
        controller.pause().stop();
        Bundle push = new Bundle();
        push.putString("message", "Daily bonus");
        Robolectric.buildService(Gun.PushNotificationListenerService.class).create().get().onMessageReceived("sender", push);
        idle();
        Notification shown = shown();
        assertEquals("Daily bonus", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("push_notification", launch.getStringExtra("notification_launch_type"));
        assertEquals(1, launch.getIntExtra("notification_key_crc", 0));
        controller.start().resume();
    }
}
