/*
 * Checks the Google Play Games login of Gun against the stubbed GoogleApiClient. The renderer asks
 * to log in, the test waits for the sign-in screen, marks the user signed in and answers with OK,
 * and the engine then gets onGoogleGamesLogin. It also covers reconnecting on a later launch,
 * logout, achievements and the advertising id that the first resolve fetches.
 */
package sts.gun;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import sts.host.ShadowJni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoogleGamesTest extends GunCase {

    /** Asks for a login and waits for the sign-in screen. */
    private ShadowActivity.IntentForResult loginToTheSignInScreen() {
        renderer.googleGamesAuthLogin();
        // A one-slot array lets the polled lambda keep the screen it finds; until polls because
        // the screen is started later.
        ShadowActivity.IntentForResult[] screen = new ShadowActivity.IntentForResult[1];
        assertTrue(ShadowJni.until(() -> (screen[0] = shadowOf(gun).getNextStartedActivityForResult()) != null));
        assertEquals(GoogleApiClient.SIGN_IN_ACTION, screen[0].intent.getAction());
        return screen[0];
    }

    private void login() {
        ShadowActivity.IntentForResult screen = loginToTheSignInScreen();
        // Marks the user signed in on the stub before the OK result is delivered.
        GoogleApiClient.signInUser(gun);
        gun.onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        ShadowJni.await("onGoogleGamesLogin");
    }

    @Test
    public void loginSignsInAndTheNextLaunchReconnects() {
        ShadowActivity.IntentForResult cancelled = loginToTheSignInScreen();
        // A cancelled sign-in leaves the renderer logged out.
        gun.onActivityResult(cancelled.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(renderer.googleGamesAuthLoggedIn());

        login();
        // The login argument starts with the server client id prefix followed by a colon.
        assertTrue(((String) ShadowJni.calls("onGoogleGamesLogin").get(0).arg(0)).startsWith("YOUR_GOOGLE_AUTH_SERVER_CLIENT_ID:"));
        assertTrue(renderer.googleGamesAuthLoggedIn());

        // Relaunching signs in again without a sign-in screen and sends a second login.
        launch(null);
        ShadowJni.await("onGoogleGamesLogin", 2);
        assertTrue(renderer.googleGamesAuthLoggedIn());
        assertNull(shadowOf(gun).getNextStartedActivityForResult());
    }

    @Test
    public void aReconnectRequiredLoginSignsInAgainAndFetchesAToken() {
        login();
        // Signing the stub out makes the next login show the sign-in screen again.
        GoogleApiClient.setSignedIn(gun, false);
        ShadowActivity.IntentForResult screen = loginToTheSignInScreen();
        GoogleApiClient.signInUser(gun);
        gun.onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        ShadowJni.await("onGoogleGamesLogin", 2);
    }

    @Test
    public void logoutSignsOutAndForgetsTheLogin() {
        login();
        renderer.googleGamesAuthLogout();
        idle();
        assertFalse(renderer.googleGamesAuthLoggedIn());

        // After logout a relaunch stays logged out and sends no further login.
        launch(null);
        idle();
        assertFalse(renderer.googleGamesAuthLoggedIn());
        assertEquals(1, ShadowJni.calls("onGoogleGamesLogin").size());

        // the account is forgotten, so a new login asks again
        loginToTheSignInScreen();
    }

    @Test
    public void achievementsShowUnlockAndA10001ResultDisconnects() {
        login();
        // The granted achievement is unlocked, and showing achievements starts the achievements
        // screen for a result.
        renderer.grantGoogleGamesAchievement("ach_first_win");
        renderer.showGoogleGamesAchievements();
        idle();
        assertTrue(Games.Achievements.isUnlocked("ach_first_win"));
        ShadowActivity.IntentForResult screen = shadowOf(gun).getNextStartedActivityForResult();
        assertEquals(Achievements.VIEW_ACTION, screen.intent.getAction());

        gun.onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        assertTrue(renderer.googleGamesAuthLoggedIn());
        // An OK result from that screen keeps the login, while result code 10001 ends it.
        gun.onActivityResult(screen.requestCode, 10001, null);
        assertFalse(renderer.googleGamesAuthLoggedIn());
    }

    @Test
    public void theAdvertisingIdArrivesWithTheFirstResolve() throws Exception {
        // The advertising id is empty until the first resolve, since GunCase resets it before each
        // launch.
        assertEquals("", renderer.getAdvertisingIdentifier());
        renderer.beginAsyncResolve("localhost");
        ShadowJni.await("completeAsyncResolve");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(gun).getId(), renderer.getAdvertisingIdentifier());
        assertFalse(renderer.isLimitAdTrackingEnabled());
    }
}
