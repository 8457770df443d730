// Stand-in for RevenueCat's PurchaseCallback (billing service; not rebuilt here).
package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface PurchaseCallback {
    void onCompleted(Purchase purchase, CustomerInfo customerInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
