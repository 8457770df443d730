// Stand-in for Play Billing's Purchase (billing service; not rebuilt here).
package com.android.billingclient.api;

public final class Purchase {
    private final String originalJson;

    /** The signature is accepted but not checked or kept. */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
