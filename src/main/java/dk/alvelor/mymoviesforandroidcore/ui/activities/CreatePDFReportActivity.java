package dk.alvelor.mymoviesforandroidcore.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import dk.alvelor.mymovies3forandroidfree.R;

import app.core.AppSettings;
import app.core.SupportUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CreatePDFReportActivity extends AppCompatActivity {
    /**
     * Only the item IDs are URL-encoded, while the two sort values are appended as they arrive.
     * For example, IDs "1,2" become "ItemIds=1%2C2&SortBy=...".
     */
    private String buildRequestBody(final Intent intent) {
        String encodedQs = "";
        try {
            encodedQs = URLEncoder.encode(intent.getStringExtra("INTENT_EXTRA_KEY_SELECTED_ITEM_IDS"), "UTF-8");
        }
        catch (final UnsupportedEncodingException e) { }

        final StringBuilder result = new StringBuilder();
        result.append("ItemIds=").append(encodedQs);
        result.append("&SortBy=").append(intent.getStringExtra("INTENT_EXTRA_KEY_SORT_BY"));
        result.append("&SortDirection=").append(intent.getStringExtra("INTENT_EXTRA_KEY_SORT_DIRECTION"));
        return result.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "Black" is used if the preference read throws. A value other than Black or White leaves
        // the activity's default theme in place.
        String savedTheme = "Black";
        try {
            savedTheme = AppSettings.getInstance().getDefaultPreferences().getString("ApplicationTheme", "Black");
        }
        catch (final Exception e) { }
        if (savedTheme.equals("Black")) setTheme(R.style.ThemeBlack);
        else if (savedTheme.equals("White")) setTheme(R.style.ThemeWhite);

        setTitle(R.string.create_pdf_report);

        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);
        setContentView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This check acts as the signal to close, so it runs on every page start.
                if (url.startsWith("https://close"))
                    CreatePDFReportActivity.this.finish();
            }
        });
        // The URL comes from the locale string resource and the code of the current application
        // theme.
        final String upl = SupportUrls.instance.loginUrl(getString(R.string.locale), AppSettings.getInstance().getApplicationTheme().code);
        final String requestBody = buildRequestBody(getIntent());
        if (TextUtils.isEmpty(requestBody)) webView.loadUrl(upl);
        else webView.postUrl(upl, requestBody.getBytes());
    }
}
