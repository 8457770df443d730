// Stand-in for RevenueCat's EntitlementInfos (billing service; not rebuilt here).
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all == null ? Collections.<String, EntitlementInfo>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(all));
    }

    /** The entitlement with that identifier, or null when the customer has none. */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
