// Stand-in for RevenueCat's Package (billing service; not rebuilt here).
package com.revenuecat.purchases;

public final class Package {
    private final String identifier;

    public Package(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
