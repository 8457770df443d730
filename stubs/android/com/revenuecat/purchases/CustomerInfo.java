// Stand-in for RevenueCat's CustomerInfo (billing service; not rebuilt here).
package com.revenuecat.purchases;

import java.util.Map;

public final class CustomerInfo {
    private final EntitlementInfos entitlements;

    public CustomerInfo(Map<String, EntitlementInfo> entitlements) {
        this.entitlements = new EntitlementInfos(entitlements);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
