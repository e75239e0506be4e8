/*
 * Stand-in for the Play Store's in-app billing service (API version 3). Until a test registers it
 * with Robolectric and sets it up, it sells nothing: no items, nothing owned, and no purchase
 * approved. The buy screen is played by answerPurchase.
 */
package sts.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sts.game.GameActivity;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private final Application m_application;
    private final Map<String, String> m_prices = new LinkedHashMap<String, String>();
    private final List<JSONObject> m_owned = new ArrayList<JSONObject>();
    private JSONObject m_pendingPurchase;
    private boolean m_approvePurchases;

    private PlayStoreBilling(Application application) {
        m_application = application;
    }

    /** Registers the service with Robolectric so the app can find and bind it. */
    public static PlayStoreBilling install(Application application) {
        PlayStoreBilling service = new PlayStoreBilling(application);
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND_ACTION).setPackage("com.android.vending"), component, service);
        return service;
    }

    public synchronized PlayStoreBilling item(String sku, String price) {
        m_prices.put(sku, price);
        return this;
    }

    /** Whether the buy screen approves the purchases asked for. */
    public synchronized PlayStoreBilling approvePurchases(boolean approve) {
        m_approvePurchases = approve;
        return this;
    }

    /** A purchase the user already has: state 0 purchased, 1 cancelled, 2 refunded. */
    public synchronized PlayStoreBilling owned(String sku, String payload, int purchaseState) {
        m_owned.add(purchase(sku, payload, purchaseState));
        return this;
    }

    public synchronized List<String> ownedSkus() {
        List<String> skus = new ArrayList<String>();
        for (JSONObject purchase : m_owned) {
            skus.add(purchase.optString("productId"));
        }
        return skus;
    }

    /**
     * The buy screen that the last getBuyIntent opened answers the activity that started it: an
     * approved purchase becomes owned, anything else is an error; a user who backs out cancels.
     */
    public void answerPurchase(GameActivity activity, boolean userCancels) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent data = new Intent();
        synchronized (this) {
            if (userCancels) {
                data.putExtra("RESPONSE_CODE", 1);
            } else if (m_approvePurchases) {
                m_owned.add(m_pendingPurchase);
                data.putExtra("RESPONSE_CODE", 0);
                data.putExtra("INAPP_PURCHASE_DATA", m_pendingPurchase.toString());
                // The signature is a fixed prefix on the purchase token, not an RSA signature of
                // the purchase data as the Play Store sends, so it won't verify against the app's
                // public key.
                data.putExtra("INAPP_DATA_SIGNATURE", "signature-" + m_pendingPurchase.optString("purchaseToken"));
            } else {
                data.putExtra("RESPONSE_CODE", 6);
            }
            m_pendingPurchase = null;
        }
        activity.onActivityResult(requestCode, userCancels ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 with type inapp gives 0; any other pair gets 3, where the real service
        // also supports subscriptions.
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (m_prices.containsKey(sku)) {
                // Each detail holds just productId, type, price and title, fewer fields than the
                // real service, which also gives the price in micros and its currency code.
                details.add(json("productId", sku, "type", type, "price", m_prices.get(sku), "title", sku).toString());
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!m_prices.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", 4);
            return reply;
        }
        for (JSONObject purchase : m_owned) {
            if (purchase.optString("productId").equals(sku)) {
                reply.putInt("RESPONSE_CODE", 7);
                return reply;
            }
        }
        m_pendingPurchase = purchase(sku, developerPayload, 0);
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_application, 0, new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuation token are ignored and every owned purchase comes in one reply
        // without INAPP_CONTINUATION_TOKEN, where the real service filters by type and can page
        // its results.
        for (JSONObject purchase : m_owned) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add("signature-" + purchase.optString("purchaseToken"));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : m_owned) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                m_owned.remove(purchase);
                return 0;
            }
        }
        return 8;
    }

    private JSONObject purchase(String sku, String payload, int state) {
        return json("orderId", "GPA." + UUID.randomUUID(), "packageName", m_application.getPackageName(), "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", state, "developerPayload", payload,
                "purchaseToken", UUID.randomUUID().toString());
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
