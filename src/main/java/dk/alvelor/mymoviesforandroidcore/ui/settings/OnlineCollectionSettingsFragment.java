/*
 * Shows and edits the user's online collection settings. It loads them from the server when the
 * preference screen is created and sends them back when Save is tapped. setupPreferences binds the
 * preference fields and listeners, loadCollectionSettings fetches the values on a background
 * thread, and applySettings copies them into the preferences. saveCollectionSettings reads the
 * preferences back, builds an XML document with buildCollectionXml, uploads it, and then asks the
 * server to apply it. The loading flag and optionsMenu are shared between the load task and
 * onPrepareOptionsMenu so that Save stays hidden while a load runs, and a shared-preference
 * listener, active between onResume and onPause, refreshes summaries as the user changes choices.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import api.request.ApiRequest;
import api.request.ServiceCommand;

import app.core.SupportUrls;
import app.groups.GroupConfigManager;
import app.model.OwnershipStatus;
import app.settings.AddPlayerBaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.xml.GenericApiResponseParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlSerializer;

public class OnlineCollectionSettingsFragment extends AddPlayerBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private CheckBoxPreferenceWithSummary enableSetting = null;
    private CheckBoxPreferenceWithSummary passwordSetting = null;
    private ListPreference sortBySetting = null;
    private ListPreference sortDirectionSetting = null;
    private ListPreference tvSeriesEpisodesSetting = null;
    private ListPreference tvSeriesOnDiscSetting = null;
    private CheckBoxPreferenceWithSummary showCategoriesSetting = null;
    private MultiSelectListPreference showGroupsSetting = null;
    /**
     * Kept outside the preferences and sent as-is in the Password attribute on save. An empty
     * value means no password. It is set from server data or from the create-password screen's
     * result.
     */
    private String password = "";
    /**
     * True from the load task's onPreExecute until its onPostExecute. onPrepareOptionsMenu reads
     * it to hide Save.
     */
    private boolean loading = false;
    /**
     * The last menu passed to onPrepareOptionsMenu, kept so the load task can reveal Save once
     * data arrives.
     */
    private Menu optionsMenu = null;

    /**
     * Must run after the preference XML is added, because each lookup here casts its result to the
     * expected type, and the listeners and later methods rely on these fields.
     */
    private void setupPreferences() {
        enableSetting = (CheckBoxPreferenceWithSummary) findPreference("EnableSetting");
        passwordSetting = (CheckBoxPreferenceWithSummary) findPreference("PasswordSetting");
        sortBySetting = (ListPreference) findPreference("SortBySetting");
        sortDirectionSetting = (ListPreference) findPreference("SortDirectionSetting");
        showGroupsSetting = (MultiSelectListPreference) findPreference("ShowGroupsSetting");
        showCategoriesSetting = (CheckBoxPreferenceWithSummary) findPreference("OnlineCollectionShowCategoriesSetting");
        tvSeriesEpisodesSetting = (ListPreference) findPreference("OnlineCollectionTvSeriesEpisodesSetting");
        tvSeriesOnDiscSetting = (ListPreference) findPreference("OnlineCollectionTvSeriesOnDiscSetting");

        final List<CharSequence> availableOwnershipGroups = new ArrayList<>();
        final List<CharSequence> availableOwnershipGroupNames = new ArrayList<>();

        // Entry values are the status labels, which buildCollectionXml and applySettings match
        // against. The entries shown to the user are the configured display names. The three
        // excluded statuses never appear as choices.
        for (final OwnershipStatus og : OwnershipStatus.values()) {
            if (og != OwnershipStatus.UNDEFINED && og != OwnershipStatus.DUMMY_ALL && og != OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL) {
                availableOwnershipGroupNames.add(og.getLabel());
                availableOwnershipGroups.add(GroupConfigManager.INSTANCE.getConfiguredName(getContext(), og));
            }
        }

        // The two lists stay index-aligned because both are filled in the same loop iteration, so
        // each display name pairs with its label.
        showGroupsSetting.setEntryValues((CharSequence[]) availableOwnershipGroupNames.toArray(new String[0]));
        showGroupsSetting.setEntries((CharSequence[]) availableOwnershipGroups.toArray(new String[0]));

        final String url = SupportUrls.INSTANCE.userProfileUrl();
        final Preference urlSetting = findPreference("URLSetting");
        urlSetting.setSummary(url);

        urlSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });

        // Toggling Enable greys out or restores every collection option at once.
        enableSetting.setOnToggleListener(new CheckBoxPreferenceWithSummary.OnToggleListener() {
            @Override
            public void onToggle(boolean enabled) {
                if (enabled) {
                    setCollectionOptionsEnabled(true);
                } else {
                    setCollectionOptionsEnabled(false);
                }
            }
        });

        // Checking the box opens the create-password screen, and its result returns through
        // restorePassword in onResume. Unchecking clears the password so that an empty Password
        // attribute is saved.
        passwordSetting.setOnToggleListener(new CheckBoxPreferenceWithSummary.OnToggleListener() {
            @Override
            public void onToggle(boolean enabled) {
                if (enabled) {
                    ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.CREATE_PASSWORD, null);
                } else {
                    password = "";
                }
            }
        });
    }

    /**
     * Reads the password handed back by the create-password screen. takePendingBundle consumes the
     * pending result. If no password came back, or it is empty, the checkbox is unticked again so
     * that it does not claim a password exists.
     */
    private void restorePassword() {
        final MainBaseActivity activity = (MainBaseActivity) getActivity();
        if (activity.hasPendingFragment(FragmentRouter.Screen.CREATE_PASSWORD)) {
            final Bundle args = activity.takePendingBundle();
            if (args.containsKey("password")) {
                password = args.getString("password");
            }
            if (TextUtils.isEmpty(password)) {
                passwordSetting.setChecked(false);
            }
        }
    }

    /**
     * Builds the body uploaded by saveCollectionSettings, which calls it on the worker thread. The
     * body is one Collection element with each setting as an attribute, plus a Groups child
     * holding a Group for each status with a non-empty label. For example, with selected groups
     * {A} and statuses labelled A and B, the result is ShowGroups True, Group A Include True and
     * Group B Include False.
     */
    private String buildCollectionXml(final String active, final String password,
                                      final String sortBy, final String sortOrder, final String showCategories,
                                      final String episodes, final String onDisc,
                                      final Set<String> groups) {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Collection");
            serializer.attribute("", "Active", active);
            serializer.attribute("", "Password", password);
            serializer.attribute("", "SortBy", sortBy);
            serializer.attribute("", "SortOrder", sortOrder);
            serializer.attribute("", "ShowCategories", showCategories);
            serializer.attribute("", "TVSeriesEpisodes", episodes);
            serializer.attribute("", "TVSeriesOnDisc", onDisc);
            // ShowGroups is False exactly when no group is selected. The full Group list below is
            // still written in that case, with every Include False.
            serializer.attribute("", "ShowGroups", groups.isEmpty() ? "False" : "True");

            serializer.startTag("", "Groups");
            for (final OwnershipStatus og : OwnershipStatus.values()) {
                if (!TextUtils.isEmpty(og.getLabel())) {
                    serializer.startTag("", "Group");
                    serializer.attribute("", "Name", og.getLabel());
                    serializer.attribute("", "Include", groups.contains(og.getLabel()) ? "True" : "False");
                    serializer.endTag("", "Group");
                }
            }
            serializer.endTag("", "Groups");
            serializer.endTag("", "Collection");
            serializer.endDocument();
        } catch (Exception ex) {
            // Serializer errors are rethrown unchecked, so they stop the task rather than
            // producing a partial document.
            throw new RuntimeException(ex);
        }
        return writer.toString();
    }

    /**
     * Maps a stored list value to its display label by position. The values and labels arrays are
     * parallel, so the index of id in one picks the label in the other. id must be one of the
     * values array entries, because an index of -1 cannot be used on labels.
     */
    private String getTvSeriesEpisodesLabel(final String id) {
        final String[] values = getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_episodes_values);
        final int index = new ArrayList<String>(Arrays.asList(values)).indexOf(id);
        final String[] labels = getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_episodes);
        return labels[index];
    }

    /**
     * Uses the same positional lookup as getTvSeriesEpisodesLabel, over the on-disc values and
     * labels arrays.
     */
    private String getTvSeriesOnDiscLabel(final String id) {
        final String[] values = getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_on_disc_values);
        final int index = new ArrayList<String>(Arrays.asList(values)).indexOf(id);
        final String[] labels = getActivity().getResources().getStringArray(R.array.settings_online_collection_tv_series_on_disc);
        return labels[index];
    }

    /**
     * Sets the category and each option preference together. It is called from the Enable toggle
     * and from applySettings with the server's Active flag.
     */
    private void setCollectionOptionsEnabled(final boolean enabled) {
        final PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("OnlineCollectionSettings");
        preferenceCategory.setEnabled(enabled);
        passwordSetting.setEnabled(enabled);
        sortBySetting.setEnabled(enabled);
        sortDirectionSetting.setEnabled(enabled);
        showGroupsSetting.setEnabled(enabled);
        showCategoriesSetting.setEnabled(enabled);
        tvSeriesEpisodesSetting.setEnabled(enabled);
        tvSeriesOnDiscSetting.setEnabled(enabled);
    }

    /**
     * No selection shows the do-not-show text, and a selection that covers every entry shows the
     * all-groups text. Otherwise the summary shows a count out of the total; for example, 2
     * selected out of 5 labels formats number_of_number with 2 and 5.
     */
    private void updateShowGroupsSummary() {
        final Set<String> selectedValues = this.showGroupsSetting.getValues();

        if (selectedValues.isEmpty()) {
            this.showGroupsSetting.setSummary(getActivity().getString(R.string.do_not_show));
        } else {
            if (selectedValues.size() == this.showGroupsSetting.getEntryValues().length) {
                this.showGroupsSetting.setSummary(getActivity().getString(R.string.all_groups));
            } else {
                this.showGroupsSetting.setSummary(String.format(getActivity().getString(R.string.number_of_number), selectedValues.size(), OwnershipStatus.Companion.getLabels().size()));
            }
        }
    }

    /**
     * Copies the server's key/value map into the preferences on the main thread. Boolean fields
     * compare case-insensitively against true. Sort fields choose list index 1 only on an exact
     * match of nvcTitle or DESC, and index 0 otherwise.
     */
    private void applySettings(HashMap<String, String> v) {
        // A missing "Active" key throws here; the caller's catch reports it.
        this.enableSetting.setCheckedInPreferences("true".equals(v.get("Active").toLowerCase()));
        this.setCollectionOptionsEnabled("true".equals(v.get("Active").toLowerCase()));
        this.password = v.get("Password");
        this.passwordSetting.setChecked(!"".equals(password));
        if ("nvcTitle".equals(v.get("SortBy"))) {
            this.sortBySetting.setValueIndex(1);
        }
        else {
            this.sortBySetting.setValueIndex(0);
        }
        // The summary is read back from shared preferences because setValueIndex has just stored
        // the chosen entry value there.
        this.sortBySetting.setSummary(getPreferenceManager().getSharedPreferences().getString("SortBySetting", ""));
        if ("DESC".equals(v.get("SortOrder"))) {
            this.sortDirectionSetting.setValueIndex(1);
        }
        else {
            this.sortDirectionSetting.setValueIndex(0);
        }
        this.sortDirectionSetting.setSummary(getPreferenceManager().getSharedPreferences().getString("SortDirectionSetting", ""));
        // Group flags arrive as top-level keys named after each status label. A label key with the
        // value TRUE or true selects that group, and any other value leaves it out.
        Set<String> activeOwnershipGroups = new HashSet<>();
        for (Map.Entry<String, String> entry : v.entrySet()) {
            if (OwnershipStatus.Companion.getLabels().contains(entry.getKey()) && entry.getValue().equalsIgnoreCase("true")) {
                activeOwnershipGroups.add(entry.getKey());
            }
        }
        this.showGroupsSetting.setValues(activeOwnershipGroups);
        updateShowGroupsSummary();
        this.showCategoriesSetting.setCheckedInPreferences("true".equals(v.get("ShowCategories").toLowerCase()));
        // This match ignores case. The label is looked up by the value set here, as the second
        // choice is saved as DisplayEpisodesInCollection, which the values array does not hold.
        if ("displayallepisodes".equals(v.get("TVSeriesEpisodes").toLowerCase())) {
            tvSeriesEpisodesSetting.setValueIndex(0);
        }
        else {
            tvSeriesEpisodesSetting.setValueIndex(1);
        }
        tvSeriesEpisodesSetting.setSummary(getTvSeriesEpisodesLabel(tvSeriesEpisodesSetting.getValue()));
        if ("displaydisctitles".equals(v.get("TVSeriesOnDisc").toLowerCase())) {
            tvSeriesOnDiscSetting.setValueIndex(0);
        }
        else {
            tvSeriesOnDiscSetting.setValueIndex(1);
        }
        tvSeriesOnDiscSetting.setSummary(getTvSeriesOnDiscLabel(v.get("TVSeriesOnDisc")));
    }

    /**
     * Fetches the settings with GetCollectionSettings on the thread pool. onPreExecute sets
     * loading and shows the wait message on the main thread before the request starts, and the
     * response is applied in onPostExecute, back on the main thread.
     */
    private void loadCollectionSettings() {
        new AsyncTask<Void, Void, ApiRequest>() {
            @Override
            protected ApiRequest doInBackground(Void... param) {
                ApiRequest req = new ApiRequest(ServiceCommand.GetCollectionSettings);
                req.get();
                return req;
            }

            @Override
            protected void onPostExecute(ApiRequest result) {
                super.onPostExecute(result);

                // Cleared before the activity check, so the flag does not stay set after the task
                // ends, even when the screen has gone.
                loading = false;

                // The fragment may be detached by the time the request returns, and the code below
                // needs the activity, so nothing else is done in that case.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();
                try {
                    if (result.isSuccessful()) {
                        // If the menu was prepared while loading, Save stays hidden unless this
                        // load succeeds, so settings not loaded from the server cannot be saved
                        // over them.
                        // applySettings runs inside the try, so a response with a missing key
                        // stops it at that point and the remaining preferences keep their earlier
                        // values.
                        applySettings((HashMap<String, String>) ((GenericApiResponseParser) result.getResponseHandler()).getValues());
                        // onPrepareOptionsMenu hid Save if it ran while loading was true. If the
                        // menu has not been prepared yet, it will show Save on its own, because
                        // loading is now false.
                        if (optionsMenu != null) {
                            optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(true);
                        }
                    }
                    else {
                        new ErrorDialog(getActivity(), result.getErrorMessage());
                    }
                } catch (Exception e1) {
                    // Errors while applying the response are reported and Save stays hidden.
                    new ErrorDialog(getActivity(), getActivity().getString(R.string.error_connection_failed_prompt));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                loading = true;

                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads every value on the main thread before starting the task, so doInBackground works only
     * on these captured strings and the group set. Each list is encoded by its index, and the
     * strings mirror what applySettings matches on load. For example, on-disc index 0 becomes
     * DisplayDiscTitles, which loads back as index 0.
     */
    private void saveCollectionSettings() {
        final String active = enableSetting.isChecked() ? "True" : "False";
        final String password = this.password;
        final String sortBy = sortBySetting.findIndexOfValue(sortBySetting.getValue()) == 0 ? "intCollectionNumber" : "nvcTitle";
        // Index 1 maps to "DESC" and anything else to "ASC", as applySettings reads SortOrder back.
        final String sortOrder = sortDirectionSetting.findIndexOfValue(sortDirectionSetting.getValue()) == 1 ? "DESC" : "ASC";
        final String showCategories = showCategoriesSetting.isChecked() ? "True" : "False";
        final String episodes = tvSeriesEpisodesSetting.findIndexOfValue(tvSeriesEpisodesSetting.getValue()) == 0 ? "DisplayAllEpisodes" : "DisplayEpisodesInCollection";
        final String onDisc = tvSeriesOnDiscSetting.findIndexOfValue(tvSeriesOnDiscSetting.getValue()) == 0 ? "DisplayDiscTitles" : "DisplayTVSeries";
        // These are status labels, because the labels are the entry values assigned in
        // setupPreferences.
        final Set<String> groups = showGroupsSetting.getValues();

        new AsyncTask<Void, Void, ApiRequest>() {
            // Written on the worker thread when the upload fails and read in onPostExecute.
            // AsyncTask runs doInBackground before onPostExecute, so the write is seen there.
            private boolean failed = false;

            @Override
            protected ApiRequest doInBackground(Void... param) {
                final String settingsXmlAsString = buildCollectionXml(active, password, sortBy, sortOrder, showCategories, episodes, onDisc, groups);
                // A random UUID names the upload so that the following SetCollectionSettings call
                // refers to this exact file.
                final String randomFileName = UUID.randomUUID().toString();

                // The settings are uploaded as a file first, then applied by its file name.
                final ApiRequest putReq = new ApiRequest(ServiceCommand.UploadFileV2);
                putReq.addParam("filename", randomFileName);
                putReq.postString(settingsXmlAsString);

                // When the upload fails, the second request is skipped and null is returned, which
                // onPostExecute reports as a connection error.
                if (!putReq.isSuccessful()) {
                    failed = true;
                    return null;
                } else {
                    final ApiRequest setReq = new ApiRequest(ServiceCommand.SetCollectionSettings);
                    setReq.addParam("filename", randomFileName);
                    setReq.get();
                    return setReq;
                }
            }

            @Override
            protected void onPostExecute(ApiRequest result) {
                super.onPostExecute(result);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();

                // An upload failure gives the generic connection message. A failed second request
                // instead shows the server's own error message.
                if (failed || result == null) {
                    new ErrorDialog(getActivity(), getActivity().getString(R.string.error_connection_failed_prompt));
                } else {
                    if (result.isSuccessful()) {
                        Toast.makeText(getActivity(), getString(R.string.settings_updated_successfully), Toast.LENGTH_SHORT).show();
                    } else {
                        new ErrorDialog(getActivity(), result.getErrorMessage());
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                ((MainBaseActivity) getActivity()).showWaitMessage();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Order matters here. The XML must be added before setupPreferences looks up the preferences,
     * and those fields must be set before the load task's applySettings writes to them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Enables onPrepareOptionsMenu, which is where the Save item is added.
        setHasOptionsMenu(true);
        this.addPreferencesFromResource(R.xml.online_collection);
        setupPreferences();
        loadCollectionSettings();
    }

    /**
     * Places the standard preference list inside the settings layout by inflating it into that
     * layout's list container.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);
        ViewGroup list_container = (ViewGroup) v.findViewById(R.id.preferences_list_container);
        View prefView = super.onCreateView(inflater, list_container, savedInstanceState);
        if (prefView != null) {
            list_container.addView(prefView);
        }
        return v;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_online_collection;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so summaries are updated only while the screen
        // is in front.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Rebuilds the menu on each preparation. It clears the menu, adds a single Save action that
     * starts saveCollectionSettings, and hides that action while a load is in progress.
     */
    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        this.optionsMenu = menu;
        menu.clear();
        optionsMenu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveCollectionSettings();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (loading) {
            optionsMenu.findItem(R.id.action_bar_btn_done).setVisible(false);
        }
    }

    @Override
    public void onResume() {
        // onResume also runs when the user returns from the create-password screen, and that is
        // how its password reaches restorePassword.
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        restorePassword();
    }

    /**
     * Keeps each list's summary in step with the value just stored. The sort keys show the raw
     * stored value, the groups key recomputes the count summary, and the two TV series keys map
     * the stored value to its label.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("SortBySetting") && sortBySetting != null) {
            sortBySetting.setSummary(sharedPreferences.getString(key, ""));
        }
        else if (key.equals("SortDirectionSetting")) {
            sortDirectionSetting.setSummary(sharedPreferences.getString(key, ""));
        }
        else if (key.equals("ShowGroupsSetting")) {
            updateShowGroupsSummary();
        }
        else if (key.equals("OnlineCollectionTvSeriesEpisodesSetting")) {
            tvSeriesEpisodesSetting.setSummary(getTvSeriesEpisodesLabel(sharedPreferences.getString(key, "")));
        }
        else if (key.equals("OnlineCollectionTvSeriesOnDiscSetting")) {
            tvSeriesOnDiscSetting.setSummary(getTvSeriesOnDiscLabel(sharedPreferences.getString(key, "")));
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.ONLINE_COLLECTION_SETTINGS;
    }
}
