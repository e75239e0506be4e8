package sts.gun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.HashSet;
import java.util.List;

import sts.game.GameActivity;
import sts.game.iap.ProductList;
import sts.game.iap.googleplay.GoogleplayPurchaseService;
import sts.host.GlDriver;
import sts.host.PlayStoreBilling;
import sts.host.ShadowJni;
import sts.host.ShadowJni.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends GunCase {
    @Rule
    public TestName testName = new TestName();

    private PlayStoreBilling store;

    @Override
    protected void beforeLaunch() {
        if (!testName.getMethodName().equals("withoutABillingServiceNothingIsBought")) {
            store = PlayStoreBilling.install(RuntimeEnvironment.getApplication()).item("gems_100", "$0.99").item("gems_500", "$3.99");
        }
    }

    /**
     * The buy screen counts as open once the activity has started an IntentSender for a result,
     * which Robolectric records.
     */
    private void awaitBuyScreen() {
        assertTrue(ShadowJni.until(() -> shadowOf(gun).getLastIntentSenderRequest() != null));
    }

    /**
     * A failure's second argument may be null, as for a user cancel; otherwise its text is
     * returned.
     */
    private static String failureMessage(Call failure) {
        return failure.arg(1) == null ? null : failure.text(1);
    }

    @Test
    public void withoutABillingServiceNothingIsBought() {
        idle();
        assertFalse(GoogleplayPurchaseService.isAvailable());
        renderer.iapRetrieveProductPrices(new HashSet<>(Arrays.asList("gems_100")));
        renderer.iapInitiatePurchase("gems_100", "tx-1");
        idle();
        assertNull(shadowOf(gun).getLastIntentSenderRequest());
        assertFalse(ShadowJni.names().toString().contains("InAppPurchase"));
    }

    @Test
    public void pricesComeWithPendingPurchasesAndRefunds() {
        // States 0 purchased, 1 cancelled and 2 refunded; coins has no price in the store.
        store.owned("gems_500", "tx-old", 0).owned("coins", "tx-cancelled", 1).owned("gems_100", "tx-refunded", 2);
        renderer.iapRetrieveProductPrices(new HashSet<>(Arrays.asList("gems_100", "gems_500", "unknown")));

        // Waiting for the second success first means both owned purchases were reported before the
        // prices are read.
        ShadowJni.await("onInAppPurchaseSuccess", 2);
        ProductList prices = (ProductList) ShadowJni.await("onInAppPurchaseSkusReceived").arg(0);
        Map<String, String> priceBySku = new HashMap<>();
        for (int i = 0; i < prices.getCount(); ++i) {
            priceBySku.put(prices.getProduct(i).getSku(), new String(prices.getProduct(i).getPrice(), StandardCharsets.UTF_8));
        }
        assertEquals(Map.of("gems_100", "$0.99", "gems_500", "$3.99"), priceBySku);

        List<Call> successes = ShadowJni.calls("onInAppPurchaseSuccess");
        assertEquals(2, successes.size());
        assertEquals(Arrays.asList("tx-old", "gems_500"), Arrays.asList(successes.get(0).args).subList(0, 2));
        // The refunded purchase comes under its sku with a REFUND: prefix; the cancelled one is
        // never reported, and the store later loses it while the other two stay in order.
        assertEquals(Arrays.asList("tx-refunded", "REFUND:gems_100"), Arrays.asList(successes.get(1).args).subList(0, 2));
        assertTrue(((String) successes.get(0).arg(2)).contains("\"developerPayload\":\"tx-old\""));
        assertTrue(ShadowJni.until(() -> !store.ownedSkus().contains("coins")));
        assertEquals(Arrays.asList("gems_500", "gems_100"), store.ownedSkus());
    }

    @Test
    public void aPurchaseRunsTheStoresBuyFlow() {
        store.approvePurchases(true);
        renderer.iapInitiatePurchase("gems_100", "tx-1");
        awaitBuyScreen();
        store.answerPurchase(gun, false);

        Call success = ShadowJni.await("onInAppPurchaseSuccess");
        assertEquals("tx-1", success.arg(0));
        assertEquals("gems_100", success.arg(1));
        assertTrue(((String) success.arg(2)).contains("\"productId\":\"gems_100\""));
        assertTrue(((String) success.arg(3)).startsWith("signature-"));
        assertEquals(Arrays.asList("gems_100"), store.ownedSkus());
    }

    /**
     * Three failures in turn: a declined buy reports response code 6 in its message, a user cancel
     * has a null message, and an item the store doesn't sell fails with a message and no buy
     * screen.
     */
    @Test
    public void failedAndCancelledPurchasesReportFailure() {
        renderer.iapInitiatePurchase("gems_500", "tx-declined");
        awaitBuyScreen();
        store.answerPurchase(gun, false);
        Call declined = ShadowJni.await("onInAppPurchaseFailure");
        assertEquals("gems_500", declined.arg(0));
        assertTrue(failureMessage(declined).contains("6"));

        renderer.iapInitiatePurchase("gems_500", "tx-cancelled");
        awaitBuyScreen();
        store.approvePurchases(true).answerPurchase(gun, true);
        Call cancelled = ShadowJni.await("onInAppPurchaseFailure", 2);
        assertEquals("gems_500", cancelled.arg(0));
        assertNull(failureMessage(cancelled));

        renderer.iapInitiatePurchase("no_such_item", "tx-unknown");
        Call unknown = ShadowJni.await("onInAppPurchaseFailure", 3);
        assertEquals("no_such_item", unknown.arg(0));
        assertNotNull(failureMessage(unknown));
        assertTrue(store.ownedSkus().isEmpty());
    }

    @Test
    public void completingAPurchaseConsumesIt() {
        store.owned("gems_500", "tx-old", 0).owned("gems_100", "tx-new", 0);
        // Completion goes by transaction id, which is the developer payload of the gems_100
        // purchase, so only that one is consumed.
        renderer.iapCompletePurchase("tx-new");
        assertTrue(ShadowJni.until(() -> store.ownedSkus().equals(Arrays.asList("gems_500"))));

        renderer.iapRetrieveProductPrices(new HashSet<>(Arrays.asList("gems_100")));
        ShadowJni.await("onInAppPurchaseSuccess");
        assertEquals(1, ShadowJni.calls("onInAppPurchaseSkusReceived").size());
        assertEquals(1, ShadowJni.calls("onInAppPurchaseSuccess").size());
        assertEquals("tx-old", ShadowJni.calls("onInAppPurchaseSuccess").get(0).arg(0));
    }

    @Test
    public void operationsRunOneAtATimeInOrderAfterSetup() throws Exception {
        // Clears the recorded calls and builds a new activity that is created but not started, so
        // requests can be made before billing is set up.
        controller.pause().stop().destroy();
        ShadowJni.reset();
        controller = Robolectric.buildActivity(Gun.class).create();
        gun = controller.get();
        // Draws one frame at 1920 by 1080 to reach the new activity's renderer.
        renderer = (GameActivity.Renderer) GlDriver.surface(renderView(), 1920, 1080, 1);
        store.approvePurchases(true);

        renderer.iapInitiatePurchase("gems_100", "tx-1");
        renderer.iapCompletePurchase("tx-1");
        renderer.iapRetrieveProductPrices(new HashSet<>(Arrays.asList("gems_100")));
        assertNull("nothing runs before setup", shadowOf(gun).getLastIntentSenderRequest());

        controller.start().resume();
        awaitBuyScreen();
        // Idling, sleeping and idling again give the queued completion and price requests time to
        // run if they weren't held behind the buy flow.
        idle();
        Thread.sleep(100);
        idle();
        assertTrue("the rest waits for the buy flow", store.ownedSkus().isEmpty() && ShadowJni.calls("onInAppPurchaseSkusReceived").isEmpty());

        store.answerPurchase(gun, false);
        ShadowJni.await("onInAppPurchaseSkusReceived");
        // Only the purchase success and then the price list reached the engine, and the completion
        // consumed gems_100, so nothing stays owned.
        assertEquals(Arrays.asList("onInAppPurchaseSuccess", "onInAppPurchaseSkusReceived"), purchaseCalls());
        assertTrue(store.ownedSkus().isEmpty());
    }

    /**
     * Keeps only the recorded call names containing InAppPurchase, in their recorded order.
     */
    private static List<String> purchaseCalls() {
        List<String> names = ShadowJni.names();
        names.removeIf(name -> !name.contains("InAppPurchase"));
        return names;
    }
}
