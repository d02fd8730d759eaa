/*
 * Shows interface preferences and keeps their summaries and side effects in step with the stored
 * values. onCreatePreferences loads the preference resource, sets each list's summary to its
 * current entry, and installs listeners that update that summary when a new value is picked; the
 * theme list also restarts the activity. Check box changes are handled in
 * onSharedPreferenceChanged, which is registered only between onResume and onPause. Depending on
 * the key, it updates the drawer, AppSettings or the database repair flag.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.util.FragmentRouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays general application interface settings.
 */
public class InterfaceSettingsFragment
		extends AddPlayerBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
	public FragmentRouter.Screen getScreen()
	{
		return FragmentRouter.Screen.INTERFACE_CUSTOMIZATION_SETTINGS;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.settings_interface_customization;
	}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.interface_customization);

        // The resource must define a list under this key; the cast and the calls below rely on it
        // being present.
        ListPreference themePreference = (ListPreference) findPreference("ApplicationTheme");
        themePreference.setSummary(themePreference.getEntry());
        // newValue is a stored value, not a label, so its position in the values array picks the
        // label from the parallel display array; for example, the third value yields the third
        // label. Both arrays must be in the same order, and the value must be among them.
        themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
        	String[] oldValues = getActivity().getResources().getStringArray(R.array.settings_application_theme_values);
        	List<String> oldThemesList = new ArrayList<>(Arrays.asList(oldValues));
        	int tI = oldThemesList.indexOf(newValue);

        	String[] newThemes = getActivity().getResources().getStringArray(R.array.settings_application_theme);
        	preference.setSummary(newThemes[tI]);

			// The restart applies the newly chosen theme to the whole activity; the listener still
			// returns true so that the new value is stored.
			if (getActivity() != null)
			{
				((MainBaseActivity)getActivity()).restartActivity();
			}
            return true;
        });

        ListPreference titlesRowCountPreference = (ListPreference) findPreference(app.settings.SettingKey.TITLES_FLOW_ROW_COUNT.name());
        titlesRowCountPreference.setSummary(titlesRowCountPreference.getEntry());
        // Uses the same value-to-label lookup as the theme list, without a restart.
        titlesRowCountPreference.setOnPreferenceChangeListener((preference, newValue) -> {
        	String[] oldValues = getActivity().getResources().getStringArray(R.array.settings_titles_flow_row_count_values);
        	List<String> oldValueList = new ArrayList<>(Arrays.asList(oldValues));
        	int tI = oldValueList.indexOf(newValue);

        	String[] newRowCounts = getActivity().getResources().getStringArray(R.array.settings_titles_flow_row_count);
        	preference.setSummary(newRowCounts[tI]);

		    return true;
        });

        // Opens a separate list customization screen instead of changing a value here.
        findPreference("ListCustomizationSetting").setOnPreferenceClickListener(this::onListCustomizationClicked);
        
        ListPreference personsSortOrderPreference = (ListPreference) findPreference(SettingKey.PERSONS_SORT_ORDER.name());
        personsSortOrderPreference.setSummary(personsSortOrderPreference.getEntry());
        personsSortOrderPreference.setOnPreferenceChangeListener((preference, newValue) -> {
        	String[] oldValues = getActivity().getResources().getStringArray(R.array.settings_name_sort_order_values);
        	List<String> oldValueList = new ArrayList<>(Arrays.asList(oldValues));
        	int tI = oldValueList.indexOf(newValue);

        	String[] newRowCounts = getActivity().getResources().getStringArray(R.array.settings_name_sort_order);
        	preference.setSummary(newRowCounts[tI]);

		    return true;
        });
        
        ListPreference personsDisplayOrderPreference = (ListPreference) findPreference(SettingKey.PERSONS_DISPLAY_ORDER.name());
        personsDisplayOrderPreference.setSummary(personsDisplayOrderPreference.getEntry());
        // Uses the same value and label arrays as the persons sort order list, so both lists offer
        // the same choices.
        personsDisplayOrderPreference.setOnPreferenceChangeListener((preference, newValue) -> {
        	String[] oldValues = getActivity().getResources().getStringArray(R.array.settings_name_sort_order_values);
        	List<String> oldValueList = new ArrayList<>(Arrays.asList(oldValues));
        	int tI = oldValueList.indexOf(newValue);

        	String[] newRowCounts = getActivity().getResources().getStringArray(R.array.settings_name_sort_order);
        	preference.setSummary(newRowCounts[tI]);

		    return true;
        });
    }

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.settings, container, false);
		ViewGroup preferencesContainer = v.findViewById(R.id.preferences_list_container);
		// The preference list is placed inside the settings layout's container; a null list leaves
		// the container empty.
		View preferences = super.onCreateView(inflater, preferencesContainer, savedInstanceState);
		if (preferences != null)
			preferencesContainer.addView(preferences);
		return v;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is registered in onResume and removed here, so key changes made while
		// paused are not handled by this screen.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        CheckBoxPreferenceWithSummary displayWallBackgroundPreference = (CheckBoxPreferenceWithSummary)findPreference("DisplayWallBackgroundSetting");
		// Reloads the check box from AppSettings on every resume, so a value changed outside this
		// screen is shown.
		displayWallBackgroundPreference.setCheckedInPreferences(AppSettings.getInstance().isWallDisplayGraphicalBackground());
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
		if (SettingKey.PREFER_ORIGINAL_TITLE.name().equals(key))
		{
			// Turning the option on first asks for confirmation; turning it off sets the database
			// repair flag right away.
			if (sharedPreferences.getBoolean(app.settings.SettingKey.PREFER_ORIGINAL_TITLE.name(), SettingsDefaults.INSTANCE.getShowHidden()))
			{
				showPreferOriginalTitleDialog();
			}
			else
			{
				MovieDatabase.instance.setRepairing(true);
			}
		}
	    else if ("ShowPersonsCountSetting".equals(key) || "ShowTitlesCountSetting".equals(key))
	    {
	    	// refresh the navigation drawer
	        ((MainBaseActivity)getActivity()).refreshDrawer();
	    }
	    else if ("DisplayWallBackgroundSetting".equals(key))
	    {
	        boolean displayWallBackground = sharedPreferences.getBoolean("DisplayWallBackgroundSetting", false);
	        // Copies the stored boolean into AppSettings, which onResume reads back into the check
	        // box.
	        AppSettings.getInstance().setWallDisplayGraphicalBackground(displayWallBackground);
	    }
    }

	// -------------------------------
	// Preference click listeners
	// -------------------------------
	
	private boolean onListCustomizationClicked(Preference preference)
	{
		((MainBaseActivity)getActivity()).showFragment(FragmentRouter.Screen.LIST_CUSTOMIZATION_SETTINGS);
		// Returning true marks the click as handled.
		return true;
	}

	private void showPreferOriginalTitleDialog()
	{
		// Yes sets the database repair flag; No unchecks the option again through
		// onKeepOriginalTitleCancelled.
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.prefer_original_title)
			.setMessage(R.string.dialog_message_info_about_enabling_prefer_original_title_option)
			.setPositiveButton(R.string.yes, InterfaceSettingsFragment::onKeepOriginalTitleConfirmed)
			.setNegativeButton(R.string.no, this::onKeepOriginalTitleCancelled)
			.create()
			.show();
	}

	private static void onKeepOriginalTitleConfirmed(DialogInterface dialog, int which)
	{
		MovieDatabase.instance.setRepairing(true);
	}

	/**
	 * Writes false back to the stored option, so a declined confirmation does not leave it
	 * switched on.
	 */
	private void onKeepOriginalTitleCancelled(DialogInterface dialog, int which)
	{
		((CheckBoxPreferenceWithSummary)findPreference(SettingKey.PREFER_ORIGINAL_TITLE.name())).setCheckedInPreferences(false);
	}

    // -------------------------------
 	// Action bar menu
 	// -------------------------------
 	@Override
 	public void onPrepareOptionsMenu(Menu menu)
 	{
 		// Removes every item, so this screen shows no action bar actions.
 		menu.clear();
 	}
}
