/*
 * Builds the player WebView in onCreate and ties its life to the activity's: pause, resume and
 * destroy are passed on to it. Each is guarded, because webView stays null when onCreate closed
 * the screen early.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a trailer: a full-screen WebView page with the video site's player for the video id the
 * caller puts under "YoutubeVideoId". Without an id there is nothing to play and the screen closes.
 */
public class YoutubeTrailerPlayerActivity extends Activity {

    public static final String EXTRA_VIDEO_ID = "YoutubeVideoId";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        // isEmpty catches both a missing extra (null) and an empty one, and return stops onCreate
        // before any WebView is made.
        if (TextUtils.isEmpty(videoId)) {
            finish();
            return;
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the autoplay=1 query start playback without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With a WebViewClient set, pages the player navigates to load inside this view instead of
        // opening another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);

        webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
