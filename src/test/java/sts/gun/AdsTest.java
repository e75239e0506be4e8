/*
 * Robolectric tests that drive the Fyber, Tapjoy and IronSource paths through the game activity.
 * They check the native calls ShadowJni records and the ad activities started. Each test calls a
 * wrapper method, waits with ShadowJni.await or ShadowJni.until for the asynchronous work, then
 * asserts on recorded arguments or on started intents.
 */
package sts.gun;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.requesters.Requester;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import sts.game.GameActivity;
import sts.game.fyber.FyberImplementation;
import sts.host.ShadowJni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends GunCase {

    /**
     * Collects the first argument of every recorded call with this name, in call order; for
     * boolean setters this gives the sequence of flags.
     */
    private static List<Object> flags(String name) {
        List<Object> values = new ArrayList<>();
        for (ShadowJni.Call call : ShadowJni.calls(name)) {
            values.add(call.arg(0));
        }
        return values;
    }

    /**
     * Pops the next activity started for result, so each call consumes one started ad, and checks
     * it is an ad intent of the given format.
     */
    private ShadowActivity.IntentForResult startedAd(String format) {
        ShadowActivity.IntentForResult started = shadowOf(gun).getNextStartedActivityForResult();
        assertEquals(Requester.AD_ACTION, started.intent.getAction());
        assertEquals(format, started.intent.getStringExtra("format"));
        return started;
    }

    @Test
    public void fyberStartsWithAnAppIdAndOffersVideosInterstitialsAndOffers() {
        FyberImplementation fyber = ShadowJni.fyber;

        // Gun sets no app id: load does nothing and checks report unavailable
        fyber.load("account-1");
        fyber.checkForAvailableVideo();
        ShadowJni.await("setFyberIsVideoAvailable");
        assertFalse(Fyber.isStarted());
        assertEquals(List.of(false), flags("setFyberIsVideoAvailable"));

        GameActivity.ms_fyberAppId = "fyber-app";
        try {
            fyber.load("account-1");
            assertTrue(ShadowJni.until(Fyber::isStarted));
        } finally {
            // Reset in finally, so a failed wait does not leave the static app id set for other
            // tests.
            GameActivity.ms_fyberAppId = "";
        }

        fyber.checkForAvailableVideo();
        ShadowJni.await("setFyberIsVideoAvailable", 2);
        // The recorded calls are cumulative, so these lists include the check made before Fyber
        // started as well as this one.
        assertEquals(List.of(true, false, true, false), flags("setFyberIsCheckingForVideo"));
        assertEquals(List.of(false, true), flags("setFyberIsVideoAvailable"));

        fyber.showVideo();
        ShadowJni.await("fyberVideoStarted");
        ShadowActivity.IntentForResult video = startedAd("REWARDED_VIDEO");
        // Returning RESULT_OK under the video's request code completes it; the test then waits for
        // the follow-up availability check.
        gun.onActivityResult(video.requestCode, Activity.RESULT_OK, null);
        ShadowJni.await("checkForAvailableFyberVideo");
        assertEquals(1, ShadowJni.calls("fyberVideoCompleted").size());

        fyber.checkForAvailableInterstitial();
        assertEquals(true, ShadowJni.await("setFyberIsInterstitialAvailable").arg(0));
        fyber.showInterstitial();
        startedAd("INTERSTITIAL");

        fyber.showOfferWall();
        idle();
        startedAd("OFFER_WALL");
    }

    @Test
    public void tapjoyConnectsAndShowsOffersAndVideos() {
        // Showing a video before tapjoyLoad reports completion as false.
        renderer.tapjoyShowVideo();
        assertEquals(false, ShadowJni.await("onTapjoyVideoCompleted").arg(0));

        renderer.tapjoyLoad("account-1");
        assertTrue(ShadowJni.until(() -> "account-1".equals(Tapjoy.getUserID())));
        assertTrue(Tapjoy.isConnected());

        renderer.tapjoyShowOffers();
        Intent[] shown = new Intent[1];
        // The one-element array lets the lambda store the started intent for the assertions below.
        assertTrue(ShadowJni.until(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        assertEquals(TJPlacement.SHOW_ACTION, shown[0].getAction());
        assertEquals("offer_wall", shown[0].getStringExtra("placement"));

        renderer.tapjoyShowVideo();
        // A count of 2 waits for the second completion report; the first was the false one from
        // before loading.
        assertEquals(true, ShadowJni.await("onTapjoyVideoCompleted", 2).arg(0));
    }

    @Test
    public void ironsourceInitsWithGunsAppIdAndShowsOffers() {
        renderer.ironsourceLoad("account-1");
        assertTrue(ShadowJni.until(() -> IronSource.getAppKey() != null));
        // The app key is the configured one, not the account id passed in, which becomes the user
        // id instead.
        assertEquals("YOUR_IRONSOURCE_APP_ID", IronSource.getAppKey());
        assertEquals("account-1", IronSource.getUserId());

        renderer.ironsourceShowOffers();
        idle();
        assertEquals(IronSource.OFFERWALL_ACTION, shadowOf(gun).getNextStartedActivity().getAction());

        assertTrue(IronSource.isResumed());
        // Pausing and resuming the activity controller must pass pause and resume on to
        // IronSource.
        controller.pause();
        assertFalse(IronSource.isResumed());
        controller.resume();
        assertTrue(IronSource.isResumed());
    }
}
