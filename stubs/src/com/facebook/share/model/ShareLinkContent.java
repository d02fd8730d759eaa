/*
 * STAND-IN for the Facebook Android SDK (not served): the plain sign-in and share members the app
 * calls (app/auth/ui/StartupFragment, app/settings/CopyCollectionFragment, app/facebook/FacebookShareTask,
 * MainBaseActivity). No network: signing in hands back the account set in the system property
 * "facebook.standin.account" (a Facebook user id), as the access token "stand-in-facebook:<id>" that
 * the service stand-in (stubs/server/servicestub/ServiceStub) accepts; without that property the
 * sign-in is cancelled, as when a user closes the Facebook dialog.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {
    private final String quote;

    private ShareLinkContent(Builder builder) {
        super(builder.contentUrl);
        this.quote = builder.quote;
    }

    public String getQuote() {
        return quote;
    }

    public static final class Builder {
        private Uri contentUrl;
        private String quote;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
