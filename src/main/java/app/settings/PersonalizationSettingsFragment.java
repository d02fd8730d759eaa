/*
 * Shows three mutually exclusive checkboxes that choose a personalization prompt mode, plus three
 * entries that open the personal data editor in configuring mode for disc, movie or TV series
 * items. The chosen mode is stored as an int under "PromptForPersonalizationType" in AppSettings'
 * preferences. setupPromptOptions reads that int when the preferences are created and checks one
 * matching box. While the fragment is resumed, onSharedPreferenceChanged turns off the other boxes
 * when one becomes checked and writes the new int. PersonalizationType converts between the stored
 * int and the checkbox key.
 */
package app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.SelectableCheckBoxPreference;

import java.util.ArrayList;

import app.details.PersonalDataEditorFragment;
import app.model.MediaType2;
import app.core.AppSettings;
import app.util.FragmentRouter;

public class PersonalizationSettingsFragment extends AddPlayerBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each constant pairs the int persisted in AppSettings with the key of its checkbox
     * preference; both lookups fall back to GROUP_ONLY.
     */
    public enum PersonalizationType {
        DISABLED(0, "PersonalizationDisabled"),
        GROUP_ONLY(1, "PersonalizationGroupOnly"),
        ENABLED(2, "PersonalizationEnabled");

        private int value;
        private String key;

        PersonalizationType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        /**
         * Linear scan over the constants; any unknown int, e.g. 5 or -1, yields GROUP_ONLY.
         */
        public static PersonalizationType fromValue(int value) {
            for (PersonalizationType type : PersonalizationType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return GROUP_ONLY;
        }

        /**
         * Null, empty or unmatched keys all yield GROUP_ONLY, so callers always get a constant.
         */
        public static PersonalizationType fromKey(String key) {
            if (TextUtils.isEmpty(key)) {
                return GROUP_ONLY;
            }

            for (PersonalizationType type : PersonalizationType.values()) {
                if (!TextUtils.isEmpty(type.getKey()) && type.getKey().equals(key)) {
                    return type;
                }
            }

            return GROUP_ONLY;
        }

        /**
         * A new list is built on each call, in declaration order: PersonalizationDisabled,
         * PersonalizationGroupOnly, PersonalizationEnabled.
         */
        public static ArrayList<String> getAllKeys() {
            ArrayList<String> allKeys = new ArrayList<String>();

            for (PersonalizationType type : PersonalizationType.values()) {
                if (!TextUtils.isEmpty(type.getKey())) {
                    allKeys.add(type.getKey());
                }
            }

            return allKeys;
        }

        public String getKey() {
            return this.key;
        }

        public int getValue() {
            return this.value;
        }
    }
    
    private void setupPromptOptions() {
        // Will ensure that just one of the checkboxes is flagged.        

        int personalizationType = AppSettings.getInstance().getPreferences().getInt("PromptForPersonalizationType", PersonalizationType.GROUP_ONLY.getValue());
        // When nothing is stored the default is GROUP_ONLY's value 1; a stored value outside 0..2
        // is mapped to GROUP_ONLY by fromValue and lands in the default branch as well.
        switch (PersonalizationType.fromValue(personalizationType))
		{
			case DISABLED:
                ((CheckBoxPreference)findPreference(PersonalizationType.DISABLED.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PersonalizationType.ENABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PersonalizationType.GROUP_ONLY.getKey())).setChecked(false);
				break;
			case ENABLED:
                ((CheckBoxPreference)findPreference(PersonalizationType.ENABLED.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PersonalizationType.DISABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PersonalizationType.GROUP_ONLY.getKey())).setChecked(false);
				break;
            default:
                ((CheckBoxPreference)findPreference(PersonalizationType.GROUP_ONLY.getKey())).setChecked(true);
                ((CheckBoxPreference)findPreference(PersonalizationType.ENABLED.getKey())).setChecked(false);
                ((CheckBoxPreference)findPreference(PersonalizationType.DISABLED.getKey())).setChecked(false);
        }

        // The three entries differ only in the MediaType2 they pass; each click handler opens the
        // same editor screen.
        Preference pref1 = findPreference("PromptForPersonalizationDiscTitlesConfiguration");
        pref1.setOnPreferenceClickListener(preference -> openDiscConfiguration(preference));

        Preference pref2 = findPreference("PromptForPersonalizationMovieTitlesConfiguration");
        pref2.setOnPreferenceClickListener(preference -> openMovieConfiguration(preference));

        Preference pref3 = findPreference("PromptForPersonalizationTVSeriesConfiguration");
        pref3.setOnPreferenceClickListener(preference -> openTvSeriesConfiguration(preference));
	}

    /**
     * Opens the personal data editor in CONFIGURING mode with a one-element list of media types,
     * and returns true so the click counts as handled.
     */
    private boolean openDiscConfiguration(Preference preference) {
        ArrayList<MediaType2> mediaTypes = new ArrayList<MediaType2>();
        mediaTypes.add(MediaType2.DISC);

        Bundle args = new Bundle();
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING);
        args.putSerializable("CollectionItemTypes", mediaTypes);
        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args);
        return true;
    }

    private boolean openMovieConfiguration(Preference preference) {
        ArrayList<MediaType2> mediaTypes = new ArrayList<MediaType2>();
        mediaTypes.add(MediaType2.MOVIE);

        Bundle args = new Bundle();
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING);
        args.putSerializable("CollectionItemTypes", mediaTypes);
        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args);
        return true;
    }

    private boolean openTvSeriesConfiguration(Preference preference) {
        ArrayList<MediaType2> mediaTypes = new ArrayList<MediaType2>();
        mediaTypes.add(MediaType2.TV_SERIES);

        Bundle args = new Bundle();
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CONFIGURING);
        args.putSerializable("CollectionItemTypes", mediaTypes);
        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args);
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // setupPromptOptions must run after the resource is added, because it looks up the
        // checkboxes and configuration entries by key and casts them without null checks.
        addPreferencesFromResource(R.xml.prompt_for_personalization);
        setupPromptOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings, container, false);
        ViewGroup preferencesViews = (ViewGroup) view.findViewById(R.id.preferences_list_container);
        // The preference list that super builds is placed inside preferences_list_container of the
        // settings layout, and only when super returned a view.
        View preferencesView = super.onCreateView(inflater, preferencesViews, savedInstanceState);
        if (preferencesView != null)
        {
            preferencesViews.addView(preferencesView);
        }
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so the exclusivity handling runs only while
        // the screen is in the foreground.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ArrayList<String> allKeys = PersonalizationType.getAllKeys();
        // Only a box turning on is handled, and a callback for a box turned off does nothing. For
        // example, checking PersonalizationEnabled sets the other two to false and stores 2.
        if (allKeys.contains(key) && sharedPreferences.getBoolean(key, false)) {
            for (int i = 0; i < allKeys.size(); i++) {
                if (!allKeys.get(i).equals(key)) {
                    ((SelectableCheckBoxPreference)findPreference(allKeys.get(i))).setCheckedInPreferences(false);
                }
            }

            // The key is already known to be in allKeys here, so fromKey returns its own constant
            // rather than the GROUP_ONLY fallback.
            PersonalizationType type = PersonalizationType.fromKey(key);
            AppSettings
                    .getInstance()
                    .getPreferences()
                    .edit()
                    .putInt("PromptForPersonalizationType", type.getValue())
                    .apply();
        }
    }

    @Override
    public FragmentRouter.Screen getScreen()
    {
        return FragmentRouter.Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.prompt_for_personalization;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clearing the menu leaves this screen with no action bar items.
        menu.clear();
    }
}
