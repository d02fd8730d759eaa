/*
 * Lets the user pick which fields appear in list rows for three groups of items (a main group,
 * series and movies), each with two upper slots, two lower slots and two separators. Each group is
 * built from a pair of string arrays, one of display labels and one of stored values, read once
 * when the preferences are created. When a row slot is clicked, its choices are narrowed to the
 * values not already used by the group's other three row slots. Whenever a stored value changes,
 * the slot's summary is updated and the example panel redraws that group's sample rows. When the
 * panel itself reports a change, all three groups are redrawn.
 */
package dk.alvelor.mymoviesforandroidcore.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;

import dk.alvelor.mymovies3forandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;

import app.settings.AddPlayerBaseFragment;
import app.util.FragmentRouter;

public class ListCustomizationSettingsFragment extends AddPlayerBaseFragment implements 
SharedPreferences.OnSharedPreferenceChangeListener,
PreferenceListCustomizationRowExamplesPanel.ChangeListener
{
	/**
	 * Full, unfiltered label and value lists for each group, kept in matching order. The click
	 * listeners clone them on every click, so these masters never shrink. Labels and values must
	 * have the same length, because entries are removed from both at one shared index.
	 */
	private ArrayList<String> mainRowLabels;
	private ArrayList<String> mainRowValues;
	private ArrayList<String> serieRowLabels;
	private ArrayList<String> serieRowValues;
	private ArrayList<String> movieRowLabels;
	private ArrayList<String> movieRowValues;
	
    /**
     * Preferences for the main group, found by key in setRowLabelPreferences. Until that method
     * runs, every one of these fields is null.
     */
    private ListPreference upperRow1Preference;
	private ListPreference separator1Preference;
    private ListPreference upperRow2Preference;
    private ListPreference lowerRow1Preference;
    private ListPreference separator2Preference;
    private ListPreference lowerRow2Preference;

    private ListPreference serieUpperRow1Preference;
	private ListPreference serieSeparator1Preference;
    private ListPreference serieUpperRow2Preference;
    private ListPreference serieLowerRow1Preference;
    private ListPreference serieSeparator2Preference;
    private ListPreference serieLowerRow2Preference;

    private ListPreference movieUpperRow1Preference;
	private ListPreference movieSeparator1Preference;
    private ListPreference movieUpperRow2Preference;
    private ListPreference movieLowerRow1Preference;
    private ListPreference movieSeparator2Preference;
    private ListPreference movieLowerRow2Preference;

    /**
     * Preview of the three row layouts. It is redrawn from the current values of the preferences
     * above.
     */
    private PreferenceListCustomizationRowExamplesPanel rowExamplesPanel;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded first, because findPreference only finds keys that have already
        // been added. Without it, every lookup in setRowLabelPreferences would be null and the
        // following call would throw.
        addPreferencesFromResource(R.xml.list_customization);
		setRowLabelPreferences();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The settings layout wraps the list. The preference list built by the superclass is
		// placed inside preferences_list_container rather than returned directly.
		View rootView = inflater.inflate(R.layout.settings, container, false);

		ViewGroup listContainer = rootView.findViewById(R.id.preferences_list_container);
		View preference = super.onCreateView(inflater, listContainer, savedInstanceState);
		if (preference != null) {
			listContainer.addView(preference);
		}
		return rootView;
	}
	
	@Override
	public void onPause()
	{
		// The listener is registered in onResume and removed here. Summaries and the preview
		// follow preference changes only while the fragment is resumed.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		super.onResume();
	}

	/**
	 * Looks up each group's six preferences, gives the four row slots numbered titles, and shows
	 * each preference's current entry as its summary. Click listeners are attached only to row
	 * slots, so separators always offer their full XML list. Finally the fragment is registered
	 * with the example panel.
	 */
	private void setRowLabelPreferences()
	{
        // Main row preferences
		String[] labelsFromArray = getActivity().getResources().getStringArray(R.array.settings_list_customization);
		String [] valuesFromArray = getActivity().getResources().getStringArray(R.array.settings_list_customization_values);
		mainRowLabels = new ArrayList<String>(Arrays.asList(labelsFromArray));
		mainRowValues = new ArrayList<String>(Arrays.asList(valuesFromArray));
				
		upperRow1Preference = (ListPreference) findPreference("UpperRow1");
        // Example: if upper_row is "Upper row", the title becomes "Upper row 1".
        upperRow1Preference.setTitle(getActivity().getString(R.string.upper_row) + " 1");
		// getEntry returns the label that matches the stored value, so the summary shows the
		// readable label rather than the raw value.
		upperRow1Preference.setSummary(upperRow1Preference.getEntry());
		upperRow1Preference.setOnPreferenceClickListener(mainRowListener);
		
        separator1Preference = (ListPreference) findPreference("Separator1");
        separator1Preference.setSummary(separator1Preference.getEntry());

        upperRow2Preference = (ListPreference) findPreference("UpperRow2");
        upperRow2Preference.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        upperRow2Preference.setSummary(upperRow2Preference.getEntry());
        upperRow2Preference.setOnPreferenceClickListener(mainRowListener);

        lowerRow1Preference = (ListPreference) findPreference("LowerRow1");
        lowerRow1Preference.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        lowerRow1Preference.setSummary(lowerRow1Preference.getEntry());
        lowerRow1Preference.setOnPreferenceClickListener(mainRowListener);
				
        separator2Preference = (ListPreference) findPreference("Separator2");
        separator2Preference.setSummary(separator2Preference.getEntry());
        
        lowerRow2Preference = (ListPreference) findPreference("LowerRow2");
        lowerRow2Preference.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        lowerRow2Preference.setSummary(lowerRow2Preference.getEntry());
        lowerRow2Preference.setOnPreferenceClickListener(mainRowListener);
        
        
        // Serie row preferences
		String[] serieLabelsFromArray = getActivity().getResources().getStringArray(R.array.settings_serie_list_customization);
		String [] serieValuesFromArray = getActivity().getResources().getStringArray(R.array.settings_serie_list_customization_values);
		serieRowLabels = new ArrayList<String>(Arrays.asList(serieLabelsFromArray));
		serieRowValues = new ArrayList<String>(Arrays.asList(serieValuesFromArray));
				
		// Series slots reuse the same upper_row and lower_row titles as the main group. They are
		// told apart only by their keys and their separate label and value arrays.
		serieUpperRow1Preference = (ListPreference) findPreference("SerieUpperRow1");
		serieUpperRow1Preference.setTitle(getActivity().getString(R.string.upper_row) + " 1");
        serieUpperRow1Preference.setSummary(serieUpperRow1Preference.getEntry());
        serieUpperRow1Preference.setOnPreferenceClickListener(serieRowListener);
		
        serieSeparator1Preference = (ListPreference) findPreference("SerieSeparator1");
        serieSeparator1Preference.setSummary(serieSeparator1Preference.getEntry());

        serieUpperRow2Preference = (ListPreference) findPreference("SerieUpperRow2");
        serieUpperRow2Preference.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        serieUpperRow2Preference.setSummary(serieUpperRow2Preference.getEntry());
        serieUpperRow2Preference.setOnPreferenceClickListener(serieRowListener);

        serieLowerRow1Preference = (ListPreference) findPreference("SerieLowerRow1");
        serieLowerRow1Preference.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        serieLowerRow1Preference.setSummary(serieLowerRow1Preference.getEntry());
        serieLowerRow1Preference.setOnPreferenceClickListener(serieRowListener);
				
        serieSeparator2Preference = (ListPreference) findPreference("SerieSeparator2");
        serieSeparator2Preference.setSummary(serieSeparator2Preference.getEntry());
        
        serieLowerRow2Preference = (ListPreference) findPreference("SerieLowerRow2");
        serieLowerRow2Preference.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        serieLowerRow2Preference.setSummary(serieLowerRow2Preference.getEntry());
        serieLowerRow2Preference.setOnPreferenceClickListener(serieRowListener);

        
        // Movie row preferences
		String[] movieLabelsFromArray = getActivity().getResources().getStringArray(R.array.settings_movie_list_customization);
		String [] movieValuesFromArray = getActivity().getResources().getStringArray(R.array.settings_movie_list_customization_values);
		movieRowLabels = new ArrayList<String>(Arrays.asList(movieLabelsFromArray));
		movieRowValues = new ArrayList<String>(Arrays.asList(movieValuesFromArray));
				
		// Movie slots follow the same pattern, using the movie label and value arrays and
		// movieRowListener.
		movieUpperRow1Preference = (ListPreference) findPreference("MovieUpperRow1");
		movieUpperRow1Preference.setTitle(getActivity().getString(R.string.upper_row) + " 1");
        movieUpperRow1Preference.setSummary(movieUpperRow1Preference.getEntry());
        movieUpperRow1Preference.setOnPreferenceClickListener(movieRowListener);
		
        movieSeparator1Preference = (ListPreference) findPreference("MovieSeparator1");
        movieSeparator1Preference.setSummary(movieSeparator1Preference.getEntry());

        movieUpperRow2Preference = (ListPreference) findPreference("MovieUpperRow2");
        movieUpperRow2Preference.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        movieUpperRow2Preference.setSummary(movieUpperRow2Preference.getEntry());
        movieUpperRow2Preference.setOnPreferenceClickListener(movieRowListener);

        movieLowerRow1Preference = (ListPreference) findPreference("MovieLowerRow1");
        movieLowerRow1Preference.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        movieLowerRow1Preference.setSummary(movieLowerRow1Preference.getEntry());
        movieLowerRow1Preference.setOnPreferenceClickListener(movieRowListener);
				
        movieSeparator2Preference = (ListPreference) findPreference("MovieSeparator2");
        movieSeparator2Preference.setSummary(movieSeparator2Preference.getEntry());
        
        movieLowerRow2Preference = (ListPreference) findPreference("MovieLowerRow2");
        movieLowerRow2Preference.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        movieLowerRow2Preference.setSummary(movieLowerRow2Preference.getEntry());
        movieLowerRow2Preference.setOnPreferenceClickListener(movieRowListener);
        
		// Registering this fragment lets the panel call onChanged, which redraws all three groups.
		rowExamplesPanel =(PreferenceListCustomizationRowExamplesPanel)findPreference("ExampleRows");
		rowExamplesPanel.setChangeListener(ListCustomizationSettingsFragment.this);
	}

	/**
	 * Rebuilds the clicked main-row slot's choices from fresh clones of the master lists. It
	 * removes any value held by another of the four main-row slots, so one field cannot be chosen
	 * twice in the group. Example: values [None, Title, Year, Rating] with UpperRow2 = Year,
	 * LowerRow1 = None and LowerRow2 = Rating. Clicking UpperRow1 then offers [None, Title].
	 */
	private OnPreferenceClickListener mainRowListener = new OnPreferenceClickListener()
	{
		@Override
		@SuppressWarnings("unchecked")
		public boolean onPreferenceClick(Preference preference) {
			ListPreference pref = (ListPreference)preference;
			
			// Cloning keeps mainRowLabels and mainRowValues intact for the next click. Removing
			// items from the originals would lose choices for good.
			ArrayList<String> labels = (ArrayList<String>) mainRowLabels.clone();
			ArrayList<String> values = (ArrayList<String>) mainRowValues.clone();
			ListPreference[] prefs = {upperRow1Preference, upperRow2Preference, lowerRow1Preference, lowerRow2Preference};
			for (int i=0;i<prefs.length;i++) {
				// The clicked slot is skipped, so its own current value stays in the list.
				if (preference != prefs[i])
				{
					String value = prefs[i].getValue();
					// "None" is never removed, so every slot can always be left empty.
					if (!"None".equals(value))
					{
						// indexOf finds only the first match, so each other slot removes at most
						// one entry. A value that is no longer in the master list (index -1) is
						// ignored.
						int index = values.indexOf(value);
						if (index != -1)
						{
							// Labels and values are removed at the same index to keep the two
							// lists aligned; otherwise labels would point at the wrong stored
							// values.
							labels.remove(index);
							values.remove(index);
						}
					}
				}
			}
			// Entries and entry values are replaced together, so the dialog shows only the
			// filtered pairs.
			pref.setEntries(labels.toArray(new CharSequence[labels.size()])); 
			pref.setEntryValues(values.toArray(new CharSequence[values.size()]));
			return true;
		}
	};

	/**
	 * Applies the same filtering rule as mainRowListener, but to the four series row slots and the
	 * series master lists.
	 */
	private OnPreferenceClickListener serieRowListener = new OnPreferenceClickListener()
	{
		@Override
		@SuppressWarnings("unchecked")
		public boolean onPreferenceClick(Preference preference) {
			ListPreference pref = (ListPreference)preference;
			
			ArrayList<String> labels = (ArrayList<String>) serieRowLabels.clone();
			ArrayList<String> values = (ArrayList<String>) serieRowValues.clone();
			ListPreference[] prefs = {serieUpperRow1Preference, serieUpperRow2Preference, serieLowerRow1Preference, serieLowerRow2Preference};
			for (int i=0;i<prefs.length;i++) {
				if (preference != prefs[i])
				{
					String value = prefs[i].getValue();
					if (!"None".equals(value))
					{
						int index = values.indexOf(value);
						if (index != -1)
						{
							labels.remove(index);
							values.remove(index);
						}
					}
				}
			}
			pref.setEntries(labels.toArray(new CharSequence[labels.size()])); 
			pref.setEntryValues(values.toArray(new CharSequence[values.size()]));
			return true;
		}
	};

	/**
	 * Applies the same filtering rule as mainRowListener, but to the four movie row slots and the
	 * movie master lists.
	 */
	private OnPreferenceClickListener movieRowListener = new OnPreferenceClickListener()
	{
		@Override
		@SuppressWarnings("unchecked")
		public boolean onPreferenceClick(Preference preference) {
			ListPreference pref = (ListPreference)preference;
			
			ArrayList<String> labels = (ArrayList<String>) movieRowLabels.clone();
			ArrayList<String> values = (ArrayList<String>) movieRowValues.clone();
			ListPreference[] prefs = {movieUpperRow1Preference, movieUpperRow2Preference, movieLowerRow1Preference, movieLowerRow2Preference};
			for (int i=0;i<prefs.length;i++) {
				if (preference != prefs[i])
				{
					String value = prefs[i].getValue();
					if (!"None".equals(value))
					{
						int index = values.indexOf(value);
						if (index != -1)
						{
							labels.remove(index);
							values.remove(index);
						}
					}
				}
			}
			pref.setEntries(labels.toArray(new CharSequence[labels.size()])); 
			pref.setEntryValues(values.toArray(new CharSequence[values.size()]));
			return true;
		}
	};
	
	/**
	 * Called for any changed key while the fragment is resumed. Keys that do not map to a
	 * ListPreference on this screen are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference)pref;
		    // The summary is refreshed from the new value, so it shows the newly chosen label.
		    pref.setSummary(listPreference.getEntry());
		    // Preferences are matched by identity against the fields set in
		    // setRowLabelPreferences, and only the changed group is redrawn.
		    if (pref==upperRow1Preference||pref==separator1Preference||
		    		pref==upperRow2Preference||pref==lowerRow1Preference||
		    		pref==separator2Preference||pref==lowerRow2Preference)
		    {
		    	// Arguments go in this order: the group's value list, both separators, then upper
		    	// 1, upper 2, lower 1, lower 2. updateSeriesRows and updateMovieRows use the same
		    	// order.
		    	rowExamplesPanel.updateTitleRows(mainRowValues,
		    			separator1Preference,
		    			separator2Preference,
		    			upperRow1Preference,
		    			upperRow2Preference,
		    			lowerRow1Preference,
		    			lowerRow2Preference);
		    }
		    else if (pref==serieUpperRow1Preference||pref==serieSeparator1Preference||
		    		pref==serieUpperRow2Preference||pref==serieLowerRow1Preference||
		    		pref==serieSeparator2Preference||pref==serieLowerRow2Preference)
		    {
		    	rowExamplesPanel.updateSeriesRows(serieRowValues,
		    			serieSeparator1Preference,
		    			serieSeparator2Preference,
		    			serieUpperRow1Preference,
		    			serieUpperRow2Preference,
		    			serieLowerRow1Preference,
		    			serieLowerRow2Preference);
		    }
		    else
		    {
		    	// Any ListPreference that matches neither the main nor the series group lands
		    	// here, so it triggers a movie-row redraw.
		    	rowExamplesPanel.updateMovieRows(movieRowValues,
		    			movieSeparator1Preference,
		    			movieSeparator2Preference,
		    			movieUpperRow1Preference,
		    			movieUpperRow2Preference,
		    			movieLowerRow1Preference,
		    			movieLowerRow2Preference);
		    }
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Removing every menu item leaves this screen with no options menu entries.
		menu.clear();
	}

	@Override
	public FragmentRouter.Screen getScreen() {
		// Identifies this screen to FragmentRouter.
		return FragmentRouter.Screen.LIST_CUSTOMIZATION_SETTINGS;
	}

	@Override
	public int getTitleResId() {
		// String resource that getTitleResId supplies as this screen's title.
		return R.string.list_customization;
	}

	@Override
	public void onChanged() {
    	// Triggered by the example panel. All three groups are redrawn from the preferences'
    	// current values, with the same argument order used in onSharedPreferenceChanged.
    	rowExamplesPanel.updateTitleRows(mainRowValues,
    			separator1Preference,
    			separator2Preference,
    			upperRow1Preference,
    			upperRow2Preference,
    			lowerRow1Preference,
    			lowerRow2Preference);
    	rowExamplesPanel.updateSeriesRows(serieRowValues,
    			serieSeparator1Preference,
    			serieSeparator2Preference,
    			serieUpperRow1Preference,
    			serieUpperRow2Preference,
    			serieLowerRow1Preference,
    			serieLowerRow2Preference);
    	rowExamplesPanel.updateMovieRows(movieRowValues,
    			movieSeparator1Preference,
    			movieSeparator2Preference,
    			movieUpperRow1Preference,
    			movieUpperRow2Preference,
    			movieLowerRow1Preference,
    			movieLowerRow2Preference);
	}
}
