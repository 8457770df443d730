// Stand-in for Play Services' precondition checks (sign-in service; not rebuilt here).
package i3;

public final class p_2 {
    private p_2() {
    }

    /** Returns ref, or throws IllegalStateException with message when it is null. */
    public static <T> T i(T ref, Object message) {
        if (ref == null) {
            throw new IllegalStateException(String.valueOf(message));
        }
        return ref;
    }

    /** Returns ref, or throws NullPointerException when it is null. */
    public static <T> T h(T ref) {
        if (ref == null) {
            throw new NullPointerException("null reference");
        }
        return ref;
    }
}
