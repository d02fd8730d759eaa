/*
 * STAND-IN for the Facebook Android SDK (not served): the plain sign-in and share members the app
 * calls (app/auth/ui/StartupFragment, app/settings/CopyCollectionFragment, app/facebook/FacebookShareTask,
 * MainBaseActivity). No network: signing in hands back the account set in the system property
 * "facebook.standin.account" (a Facebook user id), as the access token "stand-in-facebook:<id>" that
 * the service stand-in (stubs/server/servicestub/ServiceStub) accepts; without that property the
 * sign-in is cancelled, as when a user closes the Facebook dialog.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in delivers results directly, not through an activity result.
                    return false;
                }
            };
        }
    }
}
