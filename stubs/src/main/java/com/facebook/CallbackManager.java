// Stand-in for the Facebook SDK's CallbackManager: hands the login screen's result to the login callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.ResultHandler();
        }
    }
}
