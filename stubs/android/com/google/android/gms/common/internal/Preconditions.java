// Stand-in for Play Services' Preconditions (sign-in service; not rebuilt here).
package com.google.android.gms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    /** Returns ref, or throws IllegalStateException with message when it is null. */
    public static <T> T checkNotNull(T ref, Object message) {
        if (ref == null) {
            throw new IllegalStateException(String.valueOf(message));
        }
        return ref;
    }

    /** Returns ref, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T ref) {
        if (ref == null) {
            throw new NullPointerException("null reference");
        }
        return ref;
    }
}
