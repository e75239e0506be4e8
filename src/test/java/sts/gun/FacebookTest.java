/*
 * Drives the Facebook bridge of a launched Gun against a stubbed graph. Each test fills
 * Request.GRAPH with answers keyed by path, acts through the FacebookSession the renderer hands
 * out, and waits on ShadowJni for the engine calls the bridge makes. Logins go through
 * loginThroughTheLoginScreen, which starts the login and answers the login screen with OK.
 * Removing a graph entry makes the matching step fail. ShadowJni keeps every call since launch, so
 * tests count calls before an action and await one more after it.
 */
package sts.gun;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import sts.game.FacebookSession;
import sts.host.ShadowJni;
import sts.host.ShadowJni.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookTest extends GunCase {
    /**
     * The only permission each login asks for; logoutAndPermissionsActOnTheSession relies on
     * user_friends not being in it.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("public_profile");
    private FacebookSession facebook;

    @Before
    public void fillTheGraph() throws Exception {
        facebook = renderer.getFacebookSession();
        // GRAPH is static, so clearing it first keeps entries a test added or removed from leaking
        // into the next test.
        Request.GRAPH.clear();
        Request.GRAPH.put("me", new JSONObject("{\"id\":\"456\",\"name\":\"Me\"}"));
        // The second request has no from field and the second friend has no picture.
        // loginHandsOnRequestsAndFriends expects exactly one onFacebookRequest and one
        // onFacebookFriend, so both of these are skipped rather than forwarded.
        Request.GRAPH.put("me/apprequests", new JSONObject("{\"data\":[{\"id\":\"r1\",\"from\":{\"id\":\"111\"},\"data\":\"gift\"},{\"id\":\"r2\",\"data\":\"no sender\"}]}"));
        Request.GRAPH.put("me/friends", new JSONObject("{\"data\":[{\"id\":\"f1\",\"name\":\"Zoë\",\"picture\":{\"data\":{\"url\":\"http://pic/f1\"}}},{\"id\":\"f2\",\"name\":\"No Picture\"}]}"));
    }

    /** Logs in through the login screen, which answers OK, and returns the number of logins so far. */
    private void loginThroughTheLoginScreen() {
        facebook.login(PERMISSIONS);
        // Idles the main looper so work queued by login has run before the started login screen is
        // read.
        idle();
        ShadowActivity.IntentForResult loginScreen = shadowOf(gun).getNextStartedActivityForResult();
        assertEquals(0xface, loginScreen.requestCode);
        // Answers the login screen with OK under the same request code; the outcome arrives later,
        // so callers await an engine call afterwards.
        gun.onActivityResult(0xface, Activity.RESULT_OK, null);
    }

    private int logouts() {
        // Counts every logout since launch; tests take this count before an action and then await
        // one more.
        return ShadowJni.calls("onFacebookLogout").size();
    }

    @Test
    public void initWithoutACachedLoginLogsOut() {
        // With no cached login, init logs out at once and never shows the login screen.
        facebook.init(PERMISSIONS);
        ShadowJni.await("onFacebookLogout");
        assertNull(shadowOf(gun).getNextStartedActivityForResult());
    }

    @Test
    public void loginHandsOnRequestsAndFriends() {
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLoginComplete");

        List<String> names = ShadowJni.names();
        // Compares only the calls from onFacebookLogin on, because launch calls come first. The
        // single request and single friend show that entries lacking a sender or a picture are
        // dropped, and onFacebookLoginComplete closes the sequence.
        assertEquals(Arrays.asList("onFacebookLogin", "onFacebookRequest", "onFacebookFriend", "onFacebookLoginComplete"),
                names.subList(names.indexOf("onFacebookLogin"), names.size()));
        Call login = ShadowJni.calls("onFacebookLogin").get(0);
        assertEquals("456", login.arg(0));
        // The second argument is the access token of the active session.
        assertEquals(Session.getActiveSession().getAccessToken(), login.arg(1));
        assertEquals(Arrays.asList("r1", "111", "gift"), Arrays.asList(ShadowJni.calls("onFacebookRequest").get(0).args));
        Call friend = ShadowJni.calls("onFacebookFriend").get(0);
        assertEquals("f1", friend.arg(0));
        // Names arrive as UTF-8 bytes, so the ë in Zoë checks the encoding.
        assertEquals("Zoë", new String((byte[]) friend.arg(1), StandardCharsets.UTF_8));
        assertEquals("http://pic/f1", friend.arg(2));
    }

    @Test
    public void aFailingStepLogsOut() {
        // Each of the three graph reads is made to fail in turn: first me, then me/apprequests,
        // then me/friends, restoring the previous one each time. Every failure ends in one more
        // logout.
        JSONObject me = Request.GRAPH.remove("me");
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLogout");
        // A failed login also drops the session, so getActiveSession returns null.
        assertNull("the token is cleared", Session.getActiveSession());

        Request.GRAPH.put("me", me);
        JSONObject requests = Request.GRAPH.remove("me/apprequests");
        int before = logouts();
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLogout", before + 1);

        Request.GRAPH.put("me/apprequests", requests);
        Request.GRAPH.remove("me/friends");
        before = logouts();
        // This third attempt is started without answering a login screen and still ends in a
        // logout.
        facebook.login(PERMISSIONS);
        ShadowJni.await("onFacebookLogout", before + 1);
        // No engine login call was recorded in any of the three attempts, even when only the
        // requests or friends read failed. So the engine hears of the login only after all reads
        // succeed.
        assertTrue(ShadowJni.calls("onFacebookLoginComplete").isEmpty());
        assertTrue(ShadowJni.calls("onFacebookLogin").isEmpty());
    }

    @Test
    public void logoutAndPermissionsActOnTheSession() {
        assertFalse(facebook.hasPermission("public_profile"));
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLoginComplete");
        assertTrue(facebook.hasPermission("public_profile"));
        assertFalse(facebook.hasPermission("user_friends"));
        // The extra permission is granted at once, with no idle or await in between.
        facebook.requestNewReadPermissions(Arrays.asList("user_friends"));
        assertTrue(facebook.hasPermission("user_friends"));

        int before = logouts();
        facebook.logout();
        ShadowJni.await("onFacebookLogout", before + 1);
        // Logout drops the session, so even the permission granted at login is gone.
        assertFalse(facebook.hasPermission("public_profile"));
        assertNull(Session.getActiveSession());
    }

    @Test
    public void aCompletedRequestDialogSendsItsRecipients() {
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLoginComplete");

        // The dialog parameters carry the given message plus frictionless set to 1.
        facebook.request("gift", Map.of("message", "A present"));
        idle();
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertEquals("A present", dialog.getParameters().getString("message"));
        assertEquals("1", dialog.getParameters().getString("frictionless"));
        Bundle values = new Bundle();
        values.putString("request", "req9");
        values.putString("to[0]", "a");
        values.putString("to[1]", "b");
        // Completing with recipient keys to[0] and to[1] makes the bridge send the request's data
        // and the recipients joined by commas: gift and a,b.
        dialog.complete(values);
        assertEquals(Arrays.asList("gift", "a,b"), Arrays.asList(ShadowJni.await("onFacebookRequestSent").args));

        facebook.request("gift", Map.of());
        idle();
        // A cancelled dialog sends nothing, so the count stays at the one from the completed
        // dialog.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, ShadowJni.calls("onFacebookRequestSent").size());
    }

    @Test
    public void consumingARequestDeletesIt() throws Exception {
        loginThroughTheLoginScreen();
        ShadowJni.await("onFacebookLoginComplete");
        // The request to delete is stored under the request id joined to the user id 456 that the
        // me entry gave.
        Request.GRAPH.put("r1_456", new JSONObject("{\"id\":\"r1_456\"}"));

        facebook.consumeRequest("r1");
        // Deletion happens after consumeRequest returns, so until polls the graph until the entry
        // is gone.
        assertTrue(ShadowJni.until(() -> !Request.GRAPH.containsKey("r1_456")));
    }

    @Test
    public void appEventsFollowPauseAndResumeWhileInstallTrackingIsOn() {
        controller.pause();
        // While install tracking is on, pause marks the app inactive and resume marks it active
        // again.
        assertFalse(AppEventsLogger.isAppActive());
        controller.resume();
        assertTrue(AppEventsLogger.isAppActive());

        ShadowJni.facebookInstallTracking = false;
        controller.pause();
        // With ShadowJni.facebookInstallTracking off, pausing leaves the logger active.
        assertTrue(AppEventsLogger.isAppActive());
        controller.resume();
    }
}
