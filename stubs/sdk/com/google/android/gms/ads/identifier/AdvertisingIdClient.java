/*
 * Stand-in for Google Play services' AdvertisingIdClient: one random id per install, with ad
 * tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * The id is a UUID kept in this app's own preferences, so each app gets its own, unlike the
 * device-wide Play services id.
 */
public class AdvertisingIdClient {
    public static final class Info {
        private final String m_id;
        private final boolean m_limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            m_id = id;
            m_limitAdTracking = limitAdTracking;
        }

        public String getId() { return m_id; }

        public boolean isLimitAdTrackingEnabled() { return m_limitAdTracking; }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.ads", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return new Info(id, preferences.getBoolean("limit_ad_tracking", false));
    }
}
