/*
 * Builds a WebView, starts a background task that fetches the sign-in address and loads it, and
 * watches the page's navigations for a result. When a navigation carries a result, its query
 * values go into authResult and the screen is closed. getExtraArgs wraps that same map in a
 * bundle. The task holds the view only weakly and does nothing if the view is already gone.
 */
package app.settings;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

/**
 * The TRAKT_TV_INTEGRATION_WEB_VIEW screen: the online service's Trakt.tv sign-in page for the
 * signed-in user. When the page moves on to an address carrying traktauthstatus or
 * traktauthmessage, those are handed back as the "TraktAuthResult" map and the screen closes.
 */
public class TraktAuthWebViewFragment extends BaseFragment {

    /**
     * Stays empty until a result address is seen, so leaving the screen early hands back an empty
     * map.
     */
    private final HashMap<String, String> authResult = new HashMap<>();

    @Override
    public Bundle getExtraArgs() {
        Bundle args = new Bundle();
        args.putSerializable("TraktAuthResult", authResult);

        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // The service's sign-in page is loaded with JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String status = uri.getQueryParameter("traktauthstatus");
                String message = uri.getQueryParameter("traktauthmessage");

                // Returning false lets the WebView follow the address itself.
                if (status == null && message == null)
                    return false; // Still signing in: use current WebView

                // Only the values present are stored: an address with just traktauthstatus gives a
                // map with that one key.
                if (status != null)
                    authResult.put("traktauthstatus", status);
                if (message != null)
                    authResult.put("traktauthmessage", message);
                ((MainBaseActivity) getActivity()).popBackIfNotCollection(TraktAuthWebViewFragment.this);

                // Returning true stops the WebView from loading the result address, since the
                // screen is closing.
                return true;
            }
        });

        // The page's address needs a handshake with the service, so it is made off the main thread.
        new LoadAuthPageTask(new WeakReference<>(webView)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return webView;
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.TRAKT_TV_INTEGRATION_WEB_VIEW;
    }

    @Override
    public int getTitleResId() {
        return R.string.trakt_tv_integration;
    }

    /**
     * Static, with only a weak reference to the view, so a pending task does not keep the view or
     * the fragment alive.
     */
    static class LoadAuthPageTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<WebView> webViewRef;
        /**
         * The request is kept as a field so onPostExecute can read its error text after getUrl
         * returns null.
         */
        private final ApiRequest apiCall = new ApiRequest(ServiceCommand.TraktAuthentication);

        LoadAuthPageTask(WeakReference<WebView> webViewRef) {
            this.webViewRef = webViewRef;
        }

        @Override
        protected String doInBackground(Void... params) {
            return apiCall.getUrl();
        }

        @Override
        protected void onPostExecute(String url) {
            WebView webView = webViewRef.get();
            // The view may have been collected if the screen closed while the request ran; nothing
            // is shown then.
            if (webView == null)
                return;
            // A null address means the request failed, and the error dialog uses the view's
            // context.
            if (url != null)
                webView.loadUrl(url);
            else
                new ErrorDialog(webView.getContext(), apiCall.getErrorMessage());
        }
    }
}
