// Stand-in for RevenueCat's Offerings (billing service; not rebuilt here).
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Offerings {
    private final Offering current;
    private final Map<String, Offering> all;

    public Offerings(Offering current, Map<String, Offering> all) {
        this.current = current;
        this.all = all == null ? Collections.<String, Offering>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(all));
    }

    /** The current offering, or null when there is none. */
    public Offering getCurrent() {
        return current;
    }

    /** The offering with that identifier, or null when there is none. */
    public Offering getOffering(String identifier) {
        return all.get(identifier);
    }
}
