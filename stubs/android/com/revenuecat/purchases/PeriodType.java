// Stand-in for RevenueCat's PeriodType (billing service; not rebuilt here).
package com.revenuecat.purchases;

public enum PeriodType {
    NORMAL,
    INTRO,
    TRIAL
}
