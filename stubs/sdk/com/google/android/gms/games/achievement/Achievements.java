/*
 * Stand-in for Google Play Games' achievements: unlocked ids are kept in memory, and the
 * achievements screen is an intent.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Achievements {
    public static final String VIEW_ACTION = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final Set<String> m_unlocked = Collections.synchronizedSet(new HashSet<String>());

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(VIEW_ACTION);
    }

    public void unlock(GoogleApiClient client, String id) {
        if (client.isConnected()) {
            m_unlocked.add(id);
        }
    }

    public boolean isUnlocked(String id) { return m_unlocked.contains(id); }
}
