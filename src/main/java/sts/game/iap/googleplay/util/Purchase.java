/*
 * Parses the json once at construction and keeps the raw json and signature beside the parsed
 * fields. Only productId is required, and a missing one throws JSONException. A missing
 * purchaseState reads as 0, that is, purchased. A missing payload or token reads as an empty
 * string.
 */
package sts.game.iap.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its INAPP_PURCHASE_DATA json and signature.
 * Purchase state 0 is purchased, 1 cancelled and 2 refunded.
 */
public class Purchase {
    private final String m_originalJson;
    private final String m_signature;
    private final String m_sku;
    private final int m_purchaseState;
    private final String m_developerPayload;
    private final String m_token;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Kept as received, because the signature covers these exact characters, not the parsed
        // fields.
        m_originalJson = json;
        m_signature = signature;
        m_sku = o.getString("productId");
        m_purchaseState = o.optInt("purchaseState");
        m_developerPayload = o.optString("developerPayload");
        m_token = o.optString("purchaseToken");
    }

    public String getSku() { return m_sku; }
    public int getPurchaseState() { return m_purchaseState; }
    public String getDeveloperPayload() { return m_developerPayload; }
    public String getOriginalJson() { return m_originalJson; }
    public String getSignature() { return m_signature; }
    public String getToken() { return m_token; }
}
