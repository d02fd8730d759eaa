/*
 * STAND-IN for the Facebook Android SDK (not served): the plain sign-in and share members the app
 * calls (app/auth/ui/StartupFragment, app/settings/CopyCollectionFragment, app/facebook/FacebookShareTask,
 * MainBaseActivity). No network: signing in hands back the account set in the system property
 * "facebook.standin.account" (a Facebook user id), as the access token "stand-in-facebook:<id>" that
 * the service stand-in (stubs/server/servicestub/ServiceStub) accepts; without that property the
 * sign-in is cancelled, as when a user closes the Facebook dialog.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    /** The Facebook account the stand-in signs in as. */
    public static final String ACCOUNT_PROPERTY = "facebook.standin.account";
    public static final String TOKEN_PREFIX = "stand-in-facebook:";

    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        signIn();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        signIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Answers on the main thread, as the SDK does after its dialog closes. */
    private void signIn() {
        final FacebookCallback<LoginResult> cb = callback;
        if (cb == null) return;
        final String account = System.getProperty(ACCOUNT_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null || account.isEmpty()) {
                    cb.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(TOKEN_PREFIX + account);
                AccessToken.setCurrentAccessToken(token);
                cb.onSuccess(new LoginResult(token));
            }
        });
    }
}
