package sts.game.iap;

import java.util.List;

/**
 * The products and prices handed to native code by onInAppPurchaseSkusReceived.
 */
public class ProductList {
    private final List<Product> m_products;

    public ProductList(List<Product> products) {
        m_products = products;
    }

    public int getCount() { return m_products.size(); }

    public Product getProduct(int index) { return m_products.get(index); }
}
