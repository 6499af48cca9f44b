package app.resources;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service (Google Play Billing), which can't be had here. No
 * payment can be made, so every item stays unpaid; only a test's own call to setPurchased marks
 * one bought, as the store would after a payment.
 */
public class BillingHelper {

    private final Set<String> purchased = new HashSet<>();

    /**
     * Where the store would show its payment flow: nothing is paid, so nothing changes.
     */
    public void purchase(String sku) {
    }

    public boolean isPurchased(String sku) {
        return purchased.contains(sku);
    }

    public void setPurchased(String sku) {
        purchased.add(sku);
    }
}
