/*
 * Configures the app-specific GameActivity. Its static initializer fills shared static settings on
 * GameActivity, the notification receiver and the registration service, then loads the native
 * library named gun. Nested subclasses give the push and notification components concrete classes
 * in this package, and each one makes Gun's static initializer run first.
 */
package sts.gun;

import sts.game.GameActivity;

public class Gun extends GameActivity {

  static public class PushNotificationTokenRefreshService extends sts.game.PushNotificationTokenRefreshService
  {
    static { forceInitialize(); }
  }

  static public class PushNotificationRegistrationService extends sts.game.PushNotificationRegistrationService
  {
    static { forceInitialize(); }
  }

  static public class PushNotificationListenerService extends sts.game.PushNotificationListenerService
  {
    static { forceInitialize(); }
  }

  static public class NotificationReceiver extends sts.game.NotificationReceiver
  {
    static { forceInitialize(); }
  }

  /**
   * The method has no body. Calling it from a nested class's static block is enough to make the
   * JVM initialize Gun, so the settings below are in place even when only a service or receiver is
   * started.
   */
  static void forceInitialize() {}

  static {
    ms_applicationLaunchClass = Gun.class;
    ms_applicationName = "Full Metal Jackpot";
    ms_gcmSenderId = "YOUR_GCM_SENDER_ID";
    ms_packageName = "sts.gun";
    ms_googleAuthServerClientId = "YOUR_GOOGLE_AUTH_SERVER_CLIENT_ID";
    ms_ironsourceAppId = "YOUR_IRONSOURCE_APP_ID";
    ms_tapjoyAppId = "YOUR_TAPJOY_APP_ID";
    ms_applicationInForeground = false;

    PushNotificationDeviceTokenReceiver.ms_updateAction = "sts.gun.notification_token.update";

    sts.game.NotificationReceiver.ms_notificationReceiverClass = NotificationReceiver.class;
    sts.game.NotificationReceiver.ms_notificationLaunchClass = Gun.class;
    sts.game.NotificationReceiver.ms_notificationSmallIcon = R.drawable.notification_bw;
    sts.game.NotificationReceiver.ms_notificationStackFormatString = R.string.notification_stack_format_string;
    sts.game.NotificationReceiver.ms_addAction = "sts.gun.notification.add";
    sts.game.NotificationReceiver.ms_clearAction = "sts.gun.notification.clear";
    sts.game.NotificationReceiver.ms_channelId = "sts.gun.notifications.channel";

    sts.game.PushNotificationRegistrationService.ms_pushNotificationRegistrationClass = PushNotificationRegistrationService.class;

    // The native library is loaded last, after every static setting above is assigned.
    System.loadLibrary("gun");
  }
}
