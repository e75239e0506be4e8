/*
 * productId is required and throws JSONException when absent, while a missing price reads as an
 * empty string.
 */
package sts.game.iap.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the billing service's DETAILS_LIST.
 */
public class SkuDetails {
    private final String m_sku;
    private final String m_price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        m_sku = o.getString("productId");
        m_price = o.optString("price");
    }

    public String getSku() { return m_sku; }
    public String getPrice() { return m_price; }
}
