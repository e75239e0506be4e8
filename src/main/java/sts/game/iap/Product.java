package sts.game.iap;

import java.io.UnsupportedEncodingException;

/**
 * Immutable pair of a SKU and its price string.
 */
public class Product {
    private final String m_sku;
    private final String m_price;

    public Product(String sku, String price) {
        this.m_sku = sku;
        this.m_price = price;
    }

    public String getSku() { return m_sku; }

    /* @return The price encoded as UTF-8 bytes, or in the platform default
     *         encoding if UTF-8 is unsupported
     */
    public byte[] getPrice() {
        // Each call encodes again, so every caller gets its own new array.
        byte[] price;
        try {
            price = m_price.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            price = m_price.getBytes();
        }
        return price;
    }
}
