/*
 * Builds the parental-controls settings screen: it loads preferences from an XML resource, binds
 * them to fields, and fills the rating lists from the current country's localized labels and the
 * category lists from the database's categories table. The master checkbox gates every dependent
 * preference. Turning it on opens the passcode screen in CreatePasscode mode, and the result is
 * read back in onResume from the activity's pending bundle. Rating limits are stored as int
 * indexes into the raw label lists, with 8 meaning no limit. Category choices are stored as
 * untranslated names, and each change marks the database filter as changed.
 */
package app.parental

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import app.core.AppSettings
import app.core.LocalizedStrings
import app.database.MovieDatabase
import app.settings.AddPlayerBaseFragment
import app.util.FragmentRouter
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary
import dk.alvelor.mymoviesforandroidcore.ui.settings.StyleableListPreference

class ParentalControlFragment : AddPlayerBaseFragment() {
    /**
     * These stay null until bindPreferences runs from onCreatePreferences, and later code
     * dereferences them with !!, so every use must come after binding.
     */
    private var parentalControlsEnable: CheckBoxPreferenceWithSummary? = null
    private var allowedRatingTitles: StyleableListPreference? = null
    private var allowedRatingSeries: StyleableListPreference? = null
    private var allowUnrated: CheckBoxPreferenceWithSummary? = null
    private var blockInsideCategory: StyleableListPreference? = null
    private var blockOutsideCategory: StyleableListPreference? = null
    private var disallowCollectionEditing: CheckBoxPreferenceWithSummary? = null
    private var disallowWatchedMarking: CheckBoxPreferenceWithSummary? = null
    private var disallowSettings: CheckBoxPreferenceWithSummary? = null

    /**
     * Raw label lists for the current country, kept before duplicates are removed and before
     * "None" is prepended; the saved int limits index into these lists, not into the shown
     * entries.
     */
    private var titleRatings = ArrayList<String>()
    private var seriesRatings = ArrayList<String>()

    /**
     * Puts the preference list that super creates inside this screen's own layout, in
     * preferences_list_container, instead of returning it directly.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.settings, container, false)
        val listContainer = view.findViewById<View>(R.id.preferences_list_container) as ViewGroup
        val preferenceView = super.onCreateView(inflater, listContainer, savedInstanceState)
        listContainer.addView(preferenceView)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a result left by the passcode screen is applied when this
        // screen comes back into view.
        handlePasscodeResult()
    }

    private fun handlePasscodeResult() {
        // The method does nothing unless the host is a MainBaseActivity that has a pending
        // passcode screen and a pending bundle.
        val mainActivity = activity as? MainBaseActivity ?: return

        if (!mainActivity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE)) {
            return
        }
        val bundle = mainActivity.takePendingBundle() ?: return

        val success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name, false)
        val mode = bundle.getSerializable(PasscodeFragment.ResultKey.Mode.name) as PasscodeFragment.Mode

        // Only CreatePasscode results are handled and other modes are ignored. On failure the
        // master box is unchecked and the dependents are disabled, which also sets both
        // AppSettings flags to false.
        when (mode) {
            PasscodeFragment.Mode.CreatePasscode -> if (success) {
                setPreferencesEnabled(true)
            } else {
                parentalControlsEnable!!.setChecked(false)
                setPreferencesEnabled(false)
            }

            else -> {}
        }
    }


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Enabling the options menu makes onPrepareOptionsMenu run, and that method clears the
        // menu for this screen.
        setHasOptionsMenu(true)

        addPreferencesFromResource(R.xml.parental_controls)
        // Must follow addPreferencesFromResource, because findPreference only finds keys in the
        // loaded hierarchy.
        bindPreferences()
    }

    override fun getTitleResId(): Int = R.string.parental_controls

    override fun getScreen(): FragmentRouter.Screen = FragmentRouter.Screen.PARENTAL_CONTROL_SETTINGS

    private fun initSeriesRatings() {
        seriesRatings.clear()
        // A country with no labels yields a one-item list holding an empty string.
        seriesRatings.addAll(
            LocalizedStrings.tvSerieRatingLabels[AppSettings.getInstance().country]?.values ?: arrayListOf("")
        )
        // The shown list is the deduplicated labels with the localized "None" at position 0.
        // Entries and entry values are the same strings, so the selected value is the label text
        // itself.
        val ratings = MovieDatabase.instance.removeDuplicates(seriesRatings)
        ratings.add(0, getActivity()!!.getString(R.string.none))

        val entries = arrayOfNulls<String>(ratings.size)

        // The stored value is an index into seriesRatings, defaulting to 7. With labels [A, B, C,
        // D], a stored 2 shows "C", while 8, or the default 7 on a four-item list, shows "None".
        val age = AppSettings.getInstance().preferences.getInt("key_parental_controls_rating_for_series", 7)

        // 8 stands for "no limit"
        val allowedRating = if (age == 8) getString(R.string.none) else seriesRatings.getOrElse(age) { getString(R.string.none) }
        val valuesArray = ratings.toArray(entries)
        allowedRatingSeries!!.setEntries(valuesArray)
        allowedRatingSeries!!.setEntryValues(valuesArray)

        allowedRatingSeries!!.setValue(allowedRating)
        allowedRatingSeries!!.setSummary(allowedRating)
        // The listener always returns true, so the preference keeps the newly chosen value.
        allowedRatingSeries!!.setOnPreferenceChangeListener { preference, newValue ->
            onSeriesRatingChanged(preference, newValue)
        }
    }

    private fun onSeriesRatingChanged(preference: Preference, newValue: Any?): Boolean {
        if (newValue is String) {
            // lastIndexOf maps the label back to its index in the raw list, so for duplicate
            // labels the last position is saved. Choosing "None" is not found, gives -1, and is
            // saved as 8.
            saveRatingLimit(
                seriesRatings.lastIndexOf(newValue),
                "key_parental_controls_rating_for_series"
            )

            allowedRatingSeries!!.setSummary(newValue)

            MovieDatabase.instance.setFilterChanged(true)
        }

        return true
    }

    /**
     * List preferences also get their title colour updated, while checkboxes are only enabled or
     * disabled. The master checkbox itself is left untouched, and both the enabled and the active
     * flags in AppSettings follow the same value.
     */
    private fun setPreferencesEnabled(enabled: Boolean) {
        allowedRatingTitles!!.setEnabled(enabled)
        allowedRatingTitles!!.updateTitleColor(enabled)
        allowedRatingSeries!!.setEnabled(enabled)
        allowedRatingSeries!!.updateTitleColor(enabled)
        allowUnrated!!.setEnabled(enabled)
        blockInsideCategory!!.setEnabled(enabled)
        blockInsideCategory!!.updateTitleColor(enabled)
        blockOutsideCategory!!.setEnabled(enabled)
        blockOutsideCategory!!.updateTitleColor(enabled)
        disallowCollectionEditing!!.setEnabled(enabled)
        disallowWatchedMarking!!.setEnabled(enabled)
        disallowSettings!!.setEnabled(enabled)
        AppSettings.getInstance().isParentalControlsEnabled = enabled
        AppSettings.getInstance().isParentalControlsActive = enabled
    }

    private fun bindPreferences() {
        parentalControlsEnable =
            findPreference<CheckBoxPreferenceWithSummary>("key_parental_controls_enable")
        // The toggle goes to onParentalControlsToggled, which enables the dependents only after
        // the passcode flow reports success.
        parentalControlsEnable?.setOnToggleListener { newValue ->
            onParentalControlsToggled(newValue)
        }

        allowedRatingTitles =
            findPreference<StyleableListPreference>("key_allowed_rating_for_titles")

        allowedRatingSeries =
            findPreference<StyleableListPreference>("key_allowed_rating_for_series")
        allowUnrated =
            findPreference<CheckBoxPreferenceWithSummary>("key_parental_controls_allow_unrated")
        blockInsideCategory =
            findPreference<StyleableListPreference>("key_block_items_inside_category")
        blockOutsideCategory =
            findPreference<StyleableListPreference>("key_block_items_outside_category")
        disallowCollectionEditing =
            findPreference<CheckBoxPreferenceWithSummary>("key_disallow_collection_editing")
        disallowWatchedMarking =
            findPreference<CheckBoxPreferenceWithSummary>("key_disallow_watched_marking")
        disallowSettings =
            findPreference<CheckBoxPreferenceWithSummary>("key_disallow_settings")

        // Each init method dereferences the bound fields, so they run only after every
        // findPreference call.
        initTitleRatings()
        initSeriesRatings()
        initCategoryPreferences()

        // Syncs the dependents and the AppSettings flags with the checkbox's saved state each time
        // the screen is created.
        setPreferencesEnabled(parentalControlsEnable!!.isChecked)
    }

    private fun onParentalControlsToggled(enabled: Boolean) {
        // Turning on does not enable anything here; the dependents are enabled later in
        // handlePasscodeResult if the passcode is created. Turning off takes effect at once, with
        // no passcode step.
        if (enabled) {
            val bundle = Bundle()
            bundle.putSerializable(
                PasscodeFragment.ArgumentKey.Mode.name,
                PasscodeFragment.Mode.CreatePasscode
            )
            (activity as? MainBaseActivity)?.showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, bundle)
        } else {
            setPreferencesEnabled(false)
        }
    }

    private fun initTitleRatings() {
        titleRatings.clear()
        // Mirrors initSeriesRatings, but uses otherRatingLabels and the titles key.
        titleRatings.addAll(
            LocalizedStrings.otherRatingLabels[AppSettings.getInstance().country]?.values ?: arrayListOf("")
        )
        val ratings = MovieDatabase.instance.removeDuplicates(titleRatings)
        ratings.add(0, activity!!.getString(R.string.none))

        val entries = arrayOfNulls<String>(ratings.size)

        val age = AppSettings.getInstance().preferences
            .getInt("key_parental_controls_rating_for_titles", 7)
        // 8 stands for "no limit"
        val allowedRating = if (age == 8) getString(R.string.none) else titleRatings.getOrElse(age) { getString(R.string.none) }

        val valuesArray = ratings.toArray(entries)
        allowedRatingTitles!!.setEntries(valuesArray)
        allowedRatingTitles!!.setEntryValues(valuesArray)

        allowedRatingTitles!!.setValue(allowedRating)
        allowedRatingTitles!!.setSummary(allowedRating)
        allowedRatingTitles!!.setOnPreferenceChangeListener { preference, newValue ->
            onTitleRatingChanged(preference, newValue)
        }
    }

    private fun initCategoryPreferences() {
        // Both lists come from the same query and go through the same removal of "Any", so a
        // position in categories points to the matching label in localizedCategories. The only
        // difference is the first entry, which is the localized "None" in one list and the literal
        // "None" in the other.
        val localizedCategories =
            MovieDatabase.instance.getColumnValues(
                activity,
                "categories",
                "name"
            )
        localizedCategories.remove(activity!!.getString(R.string.any))
        localizedCategories.add(0, activity!!.getString(R.string.none))
        val categories =
            MovieDatabase.instance.getColumnValues(
                activity,
                "categories",
                "name"
            )
        categories.remove(activity!!.getString(R.string.any))
        categories.add(0, "None")
        val localizedEntries = arrayOfNulls<String>(localizedCategories.size)
        val entries = arrayOfNulls<String>(categories.size)
        // Shown entries are localized, stored values are the untranslated names
        val localizedArray = localizedCategories.toArray(localizedEntries)
        val valuesArray = categories.toArray(entries)

        blockInsideCategory!!.setEntries(localizedArray)
        blockInsideCategory!!.setEntryValues(valuesArray)

        // A stored value outside the current names, such as null when nothing was ever chosen, is
        // reset to the first entry, "None", and persisted.
        var allowedCategory = blockInsideCategory!!.value
        if (!categories.contains(allowedCategory)) {
            allowedCategory = categories[0]
            blockInsideCategory!!.setValue(allowedCategory)
        }
        // The summary is looked up by shared index: the stored "None" sits at index 0 and shows
        // the localized none string.
        blockInsideCategory!!.setSummary(localizedCategories[categories.indexOf(allowedCategory)])

        blockInsideCategory!!.setOnPreferenceChangeListener { preference, newValue ->
            onBlockInsideCategoryChanged(
                localizedCategories,
                categories,
                preference,
                newValue
            )
        }

        blockOutsideCategory!!.setEntries(localizedArray)
        blockOutsideCategory!!.setEntryValues(valuesArray)

        // Follows the same validation and summary steps as the inside-category list, using the
        // same entry arrays.
        allowedCategory = blockOutsideCategory!!.value
        if (!categories.contains(allowedCategory)) {
            allowedCategory = categories[0]
            blockOutsideCategory!!.setValue(allowedCategory)
        }
        blockOutsideCategory!!.setSummary(localizedCategories[categories.indexOf(allowedCategory)])

        blockOutsideCategory!!.setOnPreferenceChangeListener { preference, newValue ->
            onBlockOutsideCategoryChanged(
                localizedCategories,
                categories,
                preference,
                newValue
            )
        }
    }

    private fun onBlockInsideCategoryChanged(
        localizedCategories: ArrayList<String>,
        categories: ArrayList<String>,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        if (newValue is String) {
            // Turns the stored untranslated name into its localized label by index; returning true
            // lets the new value be saved.
            blockInsideCategory!!.setSummary(localizedCategories[categories.indexOf(newValue)])
            MovieDatabase.instance.setFilterChanged(true)
        }

        return true
    }

    private fun onBlockOutsideCategoryChanged(
        localizedCategories: ArrayList<String>,
        categories: ArrayList<String>,
        preference: Preference,
        newValue: Any?
    ): Boolean {
        if (newValue is String) {
            // Uses the same index mapping as the inside-category handler for the summary.
            blockOutsideCategory!!.setSummary(localizedCategories[categories.indexOf(newValue)])
            MovieDatabase.instance.setFilterChanged(true)
        }

        return true
    }

    private fun onTitleRatingChanged(preference: Preference, newValue: Any?): Boolean {
        if (newValue is String) {
            // The saved limit is the label's last index in titleRatings, and "None" becomes 8 in
            // saveRatingLimit.
            saveRatingLimit(titleRatings.lastIndexOf(newValue), "key_parental_controls_rating_for_titles")
            allowedRatingTitles!!.setSummary(newValue)
            MovieDatabase.instance.setFilterChanged(true)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Removes every item from the menu each time it is prepared, so this screen shows no
        // options.
        menu.clear()
    }

    private fun saveRatingLimit(age: Int, preferenceKey: String) {
        // A rating not in the list ("None") is stored as 8, meaning no limit
        val rating = if (age == -1) 8 else age
        AppSettings.getInstance().preferences.edit().putInt(preferenceKey, rating).apply()
    }
}
