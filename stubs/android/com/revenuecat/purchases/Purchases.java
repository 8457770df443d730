// Stand-in for RevenueCat's Purchases (billing service; not rebuilt here).
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

/** Answers from StandInStore, calling back synchronously on the calling thread. */
public final class Purchases {
    private static Purchases sharedInstance;

    private Purchases() {
    }

    /**
     * The context, key and user ID are ignored here, unlike RevenueCat, which uses them.
     */
    public static synchronized Purchases configure(Context context, String apiKey, String appUserID) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases has not been configured; call configure first");
        }
        return sharedInstance;
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(StandInStore.customerInfo());
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(StandInStore.offerings());
    }

    /**
     * The activity is ignored, and no billing screen opens.
     */
    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        CustomerInfo paid = StandInStore.completePurchase();
        if (paid == null) {
            callback.onError(new PurchasesError(StandInStore.PAYMENT_NOT_COMPLETED), false);
        } else {
            String json = "{\"productId\":\"" + packageToPurchase.getIdentifier() + "\"}";
            callback.onCompleted(new Purchase(json, ""), paid);
        }
    }
}
