package sts.game;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A refreshed token is fetched and handed on again by the registration service.
 */
public abstract class PushNotificationTokenRefreshService
    extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        startService(new Intent(this, PushNotificationRegistrationService.ms_pushNotificationRegistrationClass));
    }
}
