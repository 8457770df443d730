// Stand-in for RevenueCat's EntitlementInfo (billing service; not rebuilt here).
package com.revenuecat.purchases;

public final class EntitlementInfo {
    private final String identifier;
    private final boolean active;
    private final PeriodType periodType;

    /**
     * RevenueCat's class also holds dates and renewal state, which this one lacks.
     */
    public EntitlementInfo(String identifier, boolean isActive, PeriodType periodType) {
        this.identifier = identifier;
        this.active = isActive;
        this.periodType = periodType;
    }

    public boolean isActive() {
        return active;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public String getIdentifier() {
        return identifier;
    }
}
