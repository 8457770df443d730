// Stand-in for RevenueCat's Offering (billing service; not rebuilt here).
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        // Null becomes an empty list here, whereas RevenueCat's Kotlin class rejects null.
        this.availablePackages = availablePackages == null ? Collections.<Package>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(availablePackages));
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
