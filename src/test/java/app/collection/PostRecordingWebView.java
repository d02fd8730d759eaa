package app.collection;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow, which also records what postUrl was given (its own shadow drops it). */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    static String postedUrl;
    static byte[] postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
