// Stand-in for com.facebook.CallbackManager (Facebook Login): hands activity results to the login
// callback. The stand-in login has no login activity, so no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() { }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
