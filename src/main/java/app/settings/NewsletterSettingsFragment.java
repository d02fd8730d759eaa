/*
 * Loads the newsletter and release-notification flags from the server each time the preferences
 * are created, and sends the checkbox states back when the Save action is tapped. fetchSettings
 * and saveSettings each build an ApiRequest on a pool thread, show a wait message before it and
 * dismiss it after. Back on the UI thread they either update the screen or show an ErrorDialog.
 * The two checkbox fields stay null until a successful fetch adds and binds them.
 * onPrepareOptionsMenu uses that null to hide Save, and the fetch callback reuses the menu it
 * stored to reveal Save.
 */
package app.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;

import java.util.HashMap;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.xml.GenericApiResponseParser;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

/**
 * Purpose of this class is to manage mailing notifications options check boxes
 * by user. This class only allow gets for application server states of options
 * and set specified options states.
 *
 * This class does not do caching and every time re-downloads state of options
 * from the server.
 */
public class NewsletterSettingsFragment extends AddPlayerBaseFragment
{
    /**
     * Null until fetchSettings succeeds, adds R.xml.newsletter and calls bindPreferences;
     * saveSettings dereferences both, which is why Save stays hidden before then.
     */
    private CheckBoxPreferenceWithSummary newsletterPreference  = null;
    private CheckBoxPreferenceWithSummary releasesPreference    = null;

    /**
     * Captured in onPrepareOptionsMenu so the fetch callback can make Save visible once the
     * checkboxes exist.
     */
    private Menu optionsMenu = null;

    @Override
    public int getTitleResId()
    {
        return R.string.settings_newsletter;
    }

    @Override
    public FragmentRouter.Screen getScreen()
    {
        return FragmentRouter.Screen.NEWS_SELLER_SETTINGS;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setHasOptionsMenu(true);

        // An empty resource gives the screen a preference hierarchy while the request runs; the
        // real checkboxes are appended to it after a successful response.
        addPreferencesFromResource(R.xml.empty);

        fetchSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The preference list that super builds is nested inside preferences_list_container of the
        // settings layout, and is added only when super returned a view.
        View view = inflater.inflate(R.layout.settings, container, false);
        ViewGroup preferencesViews = (ViewGroup) view.findViewById(R.id.preferences_list_container);
        View preferencesView = super.onCreateView(inflater, preferencesViews, savedInstanceState);
        if (preferencesView != null)
        {
            preferencesViews.addView(preferencesView);
        }
        return view;
    }

    private void bindPreferences()
    {
        // The keys must match those in R.xml.newsletter, and must be called after that resource is
        // added, otherwise findPreference returns nothing for them.
        newsletterPreference    = (CheckBoxPreferenceWithSummary) findPreference("NewsletterSetting");
        releasesPreference      = (CheckBoxPreferenceWithSummary) findPreference("ReleasesSetting");
    }

    private void applySettings(HashMap<String, String> settings) {
        // Only the exact string "True" checks a box; a missing key (null), "true" or "False"
        // leaves it unchecked. For example, {"Newsletter":"True"} with no ReleaseNotification
        // entry gives newsletter checked and releases unchecked.
        newsletterPreference.setCheckedInPreferences("True".equals(settings.get("Newsletter")));
        releasesPreference.setCheckedInPreferences("True".equals(settings.get("ReleaseNotification")));
    }

    // Download current setting values from the server.
    private void fetchSettings()
    {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        new AsyncTask<Void, Void, ApiRequest>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

            @Override
            protected ApiRequest doInBackground(Void... aVoid) {
                ApiRequest request = new ApiRequest(ServiceCommand.GetNewsletterSettings);
                request.get();
                return request;
            }

            @Override
            protected void onPostExecute(ApiRequest request)
            {
                super.onPostExecute(request);

                // By the time the response arrives the fragment may be detached or its activity
                // closing; in that case nothing on screen is touched.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    ((MainBaseActivity) getActivity()).dismissProgress();

                    if (request.isSuccessful())
                    {
                        // Order matters: the resource must be added before bindPreferences can
                        // find the checkboxes, and both must happen before applySettings writes to
                        // them.
                        addPreferencesFromResource(R.xml.newsletter);
                        bindPreferences();
                        optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);

                        // The parser result is read as a map from setting name to "True"/"False"
                        // text, keyed "Newsletter" and "ReleaseNotification".
                        applySettings((HashMap<String, String>) ((GenericApiResponseParser) (request.getResponseHandler())).getResult());
                    }
                    else
                    {
                        new ErrorDialog(getActivity(), request.getErrorMessage());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void saveSettings()
    {
        /* Prepare 'final' variables for inner class */
        final boolean newsletterChecked = newsletterPreference.isChecked();
        // Both states are read on the UI thread before the task starts, so the background step
        // uses these copies and never touches the preferences.
        final boolean releasesChecked   = releasesPreference.isChecked();

        new AsyncTask<Void, Void, ApiRequest>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

            @Override
            protected ApiRequest doInBackground(Void... aVoid)
            {
                ApiRequest request = new ApiRequest(ServiceCommand.SetNewsletterSettings);
                // Booleans are sent as "True"/"False", the same spelling applySettings tests for
                // when reading them back.
                request.addParam("newsletter",          newsletterChecked   ? "True" : "False");
                request.addParam("releasenotification", releasesChecked     ? "True" : "False");
                request.get();
                return request;
            }

            @Override
            protected void onPostExecute(ApiRequest request)
            {
                super.onPostExecute(request);

                if (getActivity() != null && !getActivity().isFinishing())
                {
                    ((MainBaseActivity) getActivity()).dismissProgress();

                    if (request.isSuccessful())
                    {
                        // Success only shows a toast; the settings are not fetched again.
                        Toast.makeText(getActivity(),
                                       getString(R.string.settings_updated_successfully),
                                       Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        new ErrorDialog(getActivity(), request.getErrorMessage());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and rebuilt on every prepare, so Save is the only item this screen
        // shows.
        optionsMenu = menu;

        optionsMenu.clear();

        optionsMenu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.save))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new SaveClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Save stays hidden until a successful fetch has bound the preferences.
        optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(newsletterPreference != null);
    }

    /**
     * Returning true marks the click as handled.
     */
    private class SaveClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            saveSettings();
            return true;
        }
    }
}
