// Stand-in for the app's in-app billing helper (elvetra.co.hoctienganh.purchase.util, a wrapper of
// the store's billing service, which cannot be had here). Setup and the inventory query succeed;
// nothing is owned and the purchase flow ends without a purchase (no store to buy from). Only a
// test's own call, setOwnedForTest, marks an item owned.
package elvetra.co.hoctienganh.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class BillingHelper {
    /** The store's answer when an item cannot be bought. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, Purchase> OWNED = new HashMap<String, Purchase>();

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** For tests only: marks sku owned with that developer payload, or not owned when payload is null. */
    public static synchronized void setOwnedForTest(String sku, String developerPayload) {
        if (developerPayload == null)
            OWNED.remove(sku);
        else
            OWNED.put(sku, new Purchase(sku, developerPayload));
    }

    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void setDebugLogging(boolean enable) {
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventory(InventoryListener listener) {
        Inventory inventory;
        synchronized (BillingHelper.class) {
            inventory = new Inventory(new HashMap<String, Purchase>(OWNED));
        }
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String extraData) {
        listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                "Item unavailable"), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
