/*
 * Filled by one queryInventoryAsync run: details are keyed by SKU and purchases are kept in the
 * order added. Only classes in this package can add to it.
 */
package sts.game.iap.googleplay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKU details and owned purchases that one inventory query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> m_skuDetails = new HashMap<String, SkuDetails>();
    private final List<Purchase> m_purchases = new ArrayList<Purchase>();

    public SkuDetails getSkuDetails(String sku) { return m_skuDetails.get(sku); }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(m_purchases); }

    void addSkuDetails(SkuDetails details) { m_skuDetails.put(details.getSku(), details); }

    void addPurchase(Purchase purchase) { m_purchases.add(purchase); }
}
