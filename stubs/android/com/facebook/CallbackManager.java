// Stand-in for Facebook's CallbackManager (sign-in service; not rebuilt here).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when the result was handled; the stand-in handles none. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
