/*
 * Shows a URL from its arguments in a WebView with JavaScript on. Links stay inside the view,
 * except mail and YouTube links, which go to external apps. Arguments read in onCreate set the
 * URL, an optional title that replaces the router's title on resume, a tag returned through
 * getExtraArgs, and whether validate steps back through the page history.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

public class WebViewFragment extends BaseFragment implements Validator {

    private boolean allowWebViewBack = false;
    private String url = "";
    private String title = "";
    private String tag = "";

    @Override
    public Bundle getExtraArgs() {
        // An empty tag yields no extra arguments at all.
        if (!TextUtils.isEmpty(tag)) {
            Bundle args = new Bundle();
            args.putString("TAG", tag);

            return args;
        }

        return null;
    }

    @Override
    public boolean validate() {
        // Returns true only when it has moved back a page, so a back press is consumed within the
        // page history. The cast holds because onCreateView returns the WebView itself.
        if (allowWebViewBack) {
            WebView webView = (WebView) getView();

            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called, which then clears the menu.
        setHasOptionsMenu(true);

        // getArguments() must be non-null here; each value has a fallback when its key is absent.
        allowWebViewBack = getArguments().getBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
        url = getArguments().getString("URL_TO_SHOW", "");
        title = getArguments().getString("TITLE", "");
        tag = getArguments().getString("TAG", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail links and YouTube links are handed to an external app
                if (url.startsWith("mailto:") || url.startsWith("https://www.youtube")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Nothing happens if no installed app handles the link.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app available for this link
                    }

                    return true;
                } else {
                    view.loadUrl(url);
                    return true; // Use current WebView
                }
            }
        });

        webView.loadUrl(url);

        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // super.onResume has already set the SHOW_URL title from getTitleResId through the router,
        // so this overwrite must come after it.
        if (!TextUtils.isEmpty(title))
            ((MainBaseActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.SHOW_URL;
    }

    @Override
    public int getTitleResId() {
        // This is the title the router shows when no TITLE argument is given.
        return R.string.help_and_support;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing removes any items the activity or other fragments added while this screen is
        // shown.
        menu.clear();
    }

}
