/*
 * STAND-IN for the Facebook Android SDK (not served): the plain sign-in and share members the app
 * calls (app/auth/ui/StartupFragment, app/settings/CopyCollectionFragment, app/facebook/FacebookShareTask,
 * MainBaseActivity). No network: signing in hands back the account set in the system property
 * "facebook.standin.account" (a Facebook user id), as the access token "stand-in-facebook:<id>" that
 * the service stand-in (stubs/server/servicestub/ServiceStub) accepts; without that property the
 * sign-in is cancelled, as when a user closes the Facebook dialog.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

/** Shares to the stand-in account: the post is kept in {@link #posts} (for tests); no account cancels. */
public class ShareDialog {
    public static final List<ShareContent<?, ?>> posts = new ArrayList<>();
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareContent<?, ?> content) {
        final FacebookCallback<Sharer.Result> cb = callback;
        final String account = System.getProperty(com.facebook.login.LoginManager.ACCOUNT_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) return;
                if (account == null || account.isEmpty()) {
                    cb.onCancel();
                } else if (content.getContentUrl() == null) {
                    cb.onError(new FacebookException("Nothing to share."));
                } else {
                    posts.add(content);
                    cb.onSuccess(new Sharer.Result(account + "_" + posts.size()));
                }
            }
        });
    }
}
