/*
 * Stand-in for Google Play Games' Games entry point. A connected client gets an auth code made for
 * the server client id, or a reconnect-required status once its account has left the device;
 * signing out forgets the account.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

import java.util.UUID;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();

    public interface GetServerAuthCodeResult extends Result {
        String getCode();
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        final boolean connected = client.isConnected();
        final boolean reconnect = connected && !GoogleApiClient.isSignedIn(client.getContext());
        final String code = connected && !reconnect ? serverClientId + ":" + UUID.randomUUID() : null;
        final Status status = reconnect ? new Status(2, "STATUS_CLIENT_RECONNECT_REQUIRED")
                : connected ? new Status(0, "OK") : new Status(4, "SIGN_IN_REQUIRED");

        return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public String getCode() { return code; }

            @Override
            public Status getStatus() { return status; }
        });
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        GoogleApiClient.setSignedIn(client.getContext(), false);
        return new PendingResult<Status>(new Status(0, "OK"));
    }
}
