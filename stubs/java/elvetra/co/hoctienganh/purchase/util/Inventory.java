// Stand-in for the billing helper's inventory (see BillingHelper): the items owned, by SKU.
package elvetra.co.hoctienganh.purchase.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
