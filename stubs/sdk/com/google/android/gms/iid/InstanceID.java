/*
 * Stand-in for GCM's InstanceID: a random token per sender and scope, kept per install.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences m_preferences;

    private InstanceID(Context context) {
        m_preferences = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) { return new InstanceID(context); }

    /**
     * Extras are ignored and the token is made locally, so no network fetch runs and no
     * IOException is ever thrown.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = m_preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            m_preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
