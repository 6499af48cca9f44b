package app.resources;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing service (Google Play Billing), which can't be had here. No
 * payment can be made, so every item stays unpaid; only a test's own call to setPurchased marks
 * one bought, as the store would after a payment. Like the store, it remembers what was bought
 * beyond this object and the activity that made it: in its own preferences on the device.
 */
public class BillingHelper {

    private final SharedPreferences purchased;

    public BillingHelper(Context context) {
        purchased = context.getApplicationContext().getSharedPreferences("billing_stand_in", 0);
    }

    /**
     * The items of the list that were bought, as the store answers a purchase query.
     */
    public List<String> queryPurchases(List<String> skus) {
        List<String> bought = new ArrayList<>();
        for (String sku : skus) {
            if (isPurchased(sku))
                bought.add(sku);
        }
        return bought;
    }

    /**
     * Where the store would show its payment flow: nothing is paid, so nothing changes.
     */
    public void purchase(String sku) {
    }

    public boolean isPurchased(String sku) {
        return purchased.getBoolean(sku, false);
    }

    public void setPurchased(String sku) {
        purchased.edit().putBoolean(sku, true).apply();
    }
}
