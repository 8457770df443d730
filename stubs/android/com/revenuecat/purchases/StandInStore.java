// Stand-in billing state behind RevenueCat's Purchases (billing service; not rebuilt here).
package com.revenuecat.purchases;

import java.util.Arrays;
import java.util.Collections;

/**
 * What the stand-in Purchases answers. By default, and after reset(), the store has the app's
 * products (the current offering "monthlySubscription" with the packages "$rc_monthly" and
 * "$rc_annual") and the customer is unpaid: no entitlements, and every purchase fails. Only a
 * test's own call changes that.
 */
public final class StandInStore {
    static final String PAYMENT_NOT_COMPLETED = "The payment was not completed.";

    private static Offerings offerings;
    private static CustomerInfo customerInfo;
    private static CustomerInfo purchaseResult;

    static {
        reset();
    }

    private StandInStore() {
    }

    public static synchronized void reset() {
        Offering offering = new Offering("monthlySubscription", Arrays.asList(new Package("$rc_monthly"), new Package("$rc_annual")));
        offerings = new Offerings(offering, Collections.singletonMap("monthlySubscription", offering));
        customerInfo = new CustomerInfo(Collections.<String, EntitlementInfo>emptyMap());
        purchaseResult = null;
    }

    public static synchronized void setOfferings(Offerings value) {
        offerings = value;
    }

    /** After this, purchasePackage succeeds with value, which also becomes the customer info. */
    public static synchronized void setPurchaseResult(CustomerInfo value) {
        purchaseResult = value;
    }

    public static synchronized void setCustomerInfo(CustomerInfo value) {
        customerInfo = value;
    }

    static synchronized Offerings offerings() {
        return offerings;
    }

    static synchronized CustomerInfo customerInfo() {
        return customerInfo;
    }

    /** The purchase's customer info (now also the current one), or null when it is not paid. */
    static synchronized CustomerInfo completePurchase() {
        if (purchaseResult != null) {
            customerInfo = purchaseResult;
        }
        return purchaseResult;
    }
}
