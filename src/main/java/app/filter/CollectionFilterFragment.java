/*
 * Runs one list screen in three modes: creating a saved filter, building a quick filter, or
 * editing a stored filter, chosen by the "mode" argument. onCreate builds an ordered list of
 * FilterRow objects (spacers, an optional name field, one property row per eligible FilterKey),
 * and the adapter renders that same list. Tapping a property row opens a value picker, and on
 * resume the picker's pending bundle is written back into the matching row. The Done check, the
 * name hint and the filter builder all read the shared rows list. Done converts the rows into a
 * FilterManager.Filter, which is registered, made current and saved before the screen closes; EDIT
 * mode first runs the mapping backwards to seed each row.
 */
package app.filter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.Unit;
import app.filter.FilterManager.Filter;
import app.filter.FilterManager.FilterKey;
import app.filter.FilterManager.Item;
import app.filter.FilterManager.Resolution;
import app.filter.FilterManager.TriState;
import app.model.Country;
import app.util.BaseFragment;
import app.util.FragmentRouter.Screen;
import app.util.ThemeUtils;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton;
import tasks.startup.BackgroundTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Lifecycle order matters: onCreate must build rows before onCreateView wraps them in the adapter,
 * and the Menu is known only after onPrepareOptionsMenu, so updateDoneButton has no effect before
 * then.
 */
public class CollectionFilterFragment extends BaseFragment {

    /**
     * Decoded from the ordinal stored under the "mode" argument, so the order of the FilterMode
     * constants is part of the contract with every caller. UNDEFINED is only the value held before
     * onCreate runs.
     */
    private FilterMode mode = FilterMode.UNDEFINED;
    /**
     * One entry per list position. The same ArrayList instance is handed to FilterRowAdapter, so
     * in-place edits (setRowValue, the name TextWatcher) appear after notifyDataSetChanged without
     * a new adapter. onCreate replaces this initial empty list before any view exists.
     */
    private ArrayList<FilterRow> rows = new ArrayList<>();
    // Control
    private Menu menu = null;
    /**
     * Created in setupListView. applyPickerResult calls notifyDataSetChanged on it from onResume,
     * which the fragment lifecycle runs after onCreateView.
     */
    private FilterRowAdapter adapter = null;
    /**
     * The EDIT_TEXT row, created only in FILTER and EDIT modes and null in QUICK_FILTER.
     * updateNameSummary and buildFilter dereference it only in those two modes.
     */
    private FilterRow nameRow = null;
    /**
     * Stays null until saveFilter stores an empty Bundle; getExtraArgs hands this value to the
     * navigation code.
     */
    private Bundle resultBundle = null;
    private ListView listView = null;
    // Data
    private FilterManager.Filter editingFilter = null;

    // Lifetime
    @Override public void onCreate(Bundle savedInstanceState) {
        // Without this, onPrepareOptionsMenu is never called for this fragment and the Done button
        // never appears.
        setHasOptionsMenu(true);
        // FilterManager builds its names and value lists with this activity's strings and database.
        FilterManager.getInstance().setActivity(getActivity());
        // A missing "mode" argument falls back to FILTER. getArguments() must be non-null here,
        // and an int outside the FilterMode range throws ArrayIndexOutOfBoundsException.
        mode = FilterMode.values()[getArguments().getInt("mode", FilterMode.FILTER.ordinal())];

        // If we're editing, get the filter to edit
        if (mode == FilterMode.EDIT) {
            // A missing FilterUuid gives an empty string, so the comparison below is never made
            // against null. buildRows reads editingFilter in EDIT mode, so the key has to match
            // one of the manager's filters.
            String editFilterKey = getArguments().getString("FilterUuid", "");
            for (FilterManager.Filter f : FilterManager.getInstance().getFilters()) {
                // Keys are compared as strings with equals, and the first matching filter is
                // taken.
                if (editFilterKey.equals(f.key)) {
                    editingFilter = f;
                    break;
                }
            }
        }

        // Must follow both steps above: buildRows asks FilterManager for a generated name and, in
        // EDIT mode, reads every property from editingFilter.
        rows = buildRows();
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.create_collection_filter, container, false);
        setupListView(v);
        return v;
    }

    /**
     * The name field requests focus each time it is bound, so the soft keyboard can still be up
     * when this fragment stops being in front.
     */
    @Override public void onPause() {
        super.onPause();
        ((MainBaseActivity)getActivity()).hideKeyboardIfFocused();
    }

    /**
     * Runs each time the menu is prepared. Clearing first keeps Done from being added twice, and
     * the Menu reference is kept so updateDoneButton can toggle the item later.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        menu.clear();

        // SHOW_AS_ACTION_ALWAYS keeps the button in the action bar instead of the overflow menu.
        // Its click handler saves the filter and closes the screen.
        this.menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.done))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneMenuClickListener())
                       .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Visibility is computed from the current rows, so in EDIT mode a stored filter with
        // selections shows Done at once.
        updateDoneButton();
    }

    @Override public void onResume() {
        super.onResume();
        // The picker returns its selection through the activity's pending bundle, so the result is
        // read when this fragment comes back to the foreground.
        applyPickerResult();
    }

    @Override public Screen getScreen() { return Screen.CREATE_COLLECTION_LIST_FILTER; }
    /**
     * Null before a save, an empty Bundle afterwards.
     */
    @Override public Bundle getExtraArgs() {
        return resultBundle;
    }
    @Override public int getTitleResId() {
        // Quick filters get their own title; FILTER and EDIT share the generic filter title.
        return (mode == FilterMode.QUICK_FILTER) ? R.string.quick_filter: R.string.menu_Filter;
    }


    /**
     * Copies the value picker's result into the row whose key matches. The bundle carries the
     * FilterKey ordinal, the selected values as a serialized ArrayList, and the display summary,
     * mirroring the extras that openValuePicker sends out.
     */
    private void applyPickerResult() {

        // Guards against a detached fragment, where getActivity() returns null.
        if (getActivity() == null) {
            return;
        }

        // If we're coming back from a picker, apply the selections made there (if any) to the filter row now
        MainBaseActivity act = (MainBaseActivity)getActivity();
        // takePendingBundle is called only when the pending screen is the value picker, so a
        // pending bundle meant for another screen is left untouched.
        if (act != null && act.hasPendingFragment(Screen.COLLECTION_LIST_FILTER_PROPERTY_VALUE)) {
            Bundle b = act.takePendingBundle();
            // The ordinal is decoded with FilterKey.values(), so the picker and this screen must
            // share the same enum order. A bundle without "property_type" reads 0.
            FilterKey key = FilterKey.values()[b.getInt("property_type")];
            //noinspection unchecked
            setRowValue(key,
                    (ArrayList<Object>) b.getSerializable("property_value"),
                    b.getString("property_value_string"));

            // Only a new filter gets its name hint updated from the selections
            if (mode == FilterMode.FILTER) {
                // updateNameSummary returns early when a name has been typed, so only an empty
                // name field gets a new hint.
                updateNameSummary();
            }
            // The rows were changed in place, so a data-change notification is enough to redraw
            // the new summary and its colour.
            adapter.notifyDataSetChanged();

            // Turn on the Done button if appropriate
            updateDoneButton();
        }
    }

    /**
     * The adapter wraps the rows list built in onCreate. Creating it before buildRows would leave
     * it holding the initial empty list.
     */
    private void setupListView(View v) {
        listView = v.findViewById(R.id.list);
        adapter = new FilterRowAdapter(rows);
        listView.setAdapter(adapter);
    }


    // DATA

    private enum RowType {
        /**
         * Default for a new FilterRow. getView binds nothing for this type and returns a recycled
         * view unchanged.
         */
        UNDEFINED,
        /**
         * Spacer with a full-width bottom border, shown above and below the name field.
         */
        SPACE,
        /**
         * The filter name input; present only in FILTER and EDIT modes.
         */
        EDIT_TEXT,
        /**
         * One per eligible FilterKey; tapping it opens the value picker.
         */
        FILTER_PROPERTY,
        /**
         * Closing spacer with no borders.
         */
        BOTTOM_SPACE
    }


    /**
     * Mutable view model for one list position. Spacer and name rows keep key UNDEFINED, so any
     * code that walks all rows by key (setRowValue, copyRowsToFilter) meets UNDEFINED as well.
     */
    private class FilterRow {

        /**
         * Stays UNDEFINED for every row type except FILTER_PROPERTY.
         */
        public FilterKey key = FilterKey.UNDEFINED;
        public RowType type = RowType.UNDEFINED;
        /**
         * True only for the row whose key is the last FilterKey constant; bindFilterProperty gives
         * that row the full-width bottom border. If that constant is one of the skipped keys, no
         * row is marked.
         */
        public boolean isLast = false;
        // EDIT_TEXT rows: the entered name; FILTER_PROPERTY rows: the value summary
        public String text = "";
        // EDIT_TEXT rows: the hint shown when no name is entered
        public String hint = "";
        // FILTER_PROPERTY rows: the selected values
        public ArrayList<Object> values = null;
    }


    /**
     * Returns a new list rather than filling the field, and sets nameRow as a side effect. The
     * layout is SPACE, then EDIT_TEXT and SPACE in FILTER or EDIT mode, then one property row per
     * FilterKey in declaration order minus the skipped keys, then BOTTOM_SPACE. Example: with N
     * eligible keys, QUICK_FILTER gives N + 2 rows and FILTER gives N + 4.
     */
    private ArrayList<FilterRow> buildRows() {

        ArrayList<FilterRow> rows = new ArrayList<>();

        // SPACE ROW
        FilterRow fr = new FilterRow();
        fr.type = RowType.SPACE;
        rows.add(fr);

        // QUICK_FILTER gets no name field because buildFilter never names a quick filter.
        if (mode == FilterMode.FILTER || mode == FilterMode.EDIT) {
            // EDIT_TEXT ROW
            nameRow = new FilterRow();
            nameRow.type = RowType.EDIT_TEXT;
            // The generated name is the default hint. In EDIT mode both text and hint are replaced
            // just below.
            nameRow.hint = FilterManager.getInstance().nextFilterName();
            if (mode == FilterMode.EDIT) {
                // Shows the stored title as the typed text and the stored description as the hint.
                // This mirrors buildFilter, which stores a typed name in title and otherwise
                // stores the hint in description.
                nameRow.text = editingFilter.title;
                nameRow.hint = editingFilter.description;
            }
            rows.add(nameRow);

            // SPACE ROW
            fr = new FilterRow();
            fr.type = RowType.SPACE;
            rows.add(fr);
        }

        // FILTER_PROPERTY ROWS
        for (FilterKey key : FilterKey.values()) {
            // Skip excluded keys
            if (key == FilterKey.UNDEFINED ||
                key == FilterKey.NAME ||
                key == FilterKey.PLACEHOLDER ||
                key == FilterKey.DATA_CHANGED ||
                key == FilterKey.UUID ||
                key == FilterKey.UPLOADED ||
                key == FilterKey.DELETED) {
                continue;
            }

            // Set up the row
            if (mode == FilterMode.EDIT) {
                // EDIT rows are seeded from the stored filter. The text comes from
                // describeRowValue and the values from readRowValues. An empty values list counts
                // as nothing selected, the same as null, in every check in this file.
                fr = new FilterRow();
                fr.key = key;
                fr.type = RowType.FILTER_PROPERTY;
                fr.text = describeRowValue(key, editingFilter);
                fr.values = readRowValues(key, editingFilter);
                rows.add(fr);
                // Compares the key's ordinal with the enum length, so only the final FilterKey
                // constant qualifies.
                if (key.ordinal() == FilterKey.values().length - 1) {
                    fr.isLast = true;
                }
            } else {
                fr = new FilterRow();
                fr.key = key;
                fr.type = RowType.FILTER_PROPERTY;
                // New and quick filters start every property at the localized "any" label with
                // values null, so no row counts as selected and Done starts hidden.
                fr.text = getActivity().getString(R.string.any);
                rows.add(fr);
                if (key.ordinal() == FilterKey.values().length - 1) {
                    fr.isLast = true;
                }
            }
        }

        // SPACE ROW
        fr = new FilterRow();
        // Always appended last, after the property rows.
        fr.type = RowType.BOTTOM_SPACE;
        rows.add(fr);

        return rows;
    }


    /**
     * Overwrites values and summary on every row with the given key; with the layout from
     * buildRows, a property key matches exactly one row. The list from the bundle is stored as
     * received. A key of UNDEFINED would also match the spacer and name rows, which share that
     * key.
     */
    private void setRowValue(FilterManager.FilterKey key, ArrayList<Object> value, String summary) {
        for (FilterRow f : rows) {
            if (f.key == key) {
                f.values = value;
                f.text = summary;
            }
        }
    }


    // Set the Done button hidden/shown depending on the filter
    private void updateDoneButton() {

        // noValues starts true and oneNotSpecified starts false, so Done stays hidden unless the
        // loop finds a selection.
        boolean noValues = true;
        boolean oneNotSpecified = false;

        // Both early exits lead to a visible button, so the result is whether any row has a
        // non-empty values list or a summary equal to the localized "not specified" text. Example:
        // every row at "any" with null values leaves noValues true and oneNotSpecified false,
        // which hides Done.
        for (FilterRow r : rows) {
            if (r.values != null && r.values.size() > 0) {
                noValues = false;
                break;
            }
            // A not-specified selection is recognised only by its summary text. Its values may be
            // empty, so the check above alone would miss it.
            if (r.text != null && r.text.equals(getActivity().getString(R.string.notspecified))) {
                oneNotSpecified = true;
                break;
            }
        }

        // menu is null before the first onPrepareOptionsMenu, so an earlier call changes nothing;
        // the next prepare recomputes visibility from the rows.
        if (menu != null && menu.findItem(R.id.action_bar_btn_done) != null) {
            menu.findItem(R.id.action_bar_btn_done).setVisible(!noValues || oneNotSpecified);
        }
    }


    /**
     * Derives the name field's hint from the current selections while no name is typed. Example:
     * if only one row has values ["Drama"] with summary "Drama", the hint becomes "Drama"; a
     * second row with values switches the hint to the generated next filter name; with no such
     * row, property stays "" and the hint becomes empty.
     */
    private void updateNameSummary() {

        // A typed name takes priority, and an EditText shows no hint while it has text, so the
        // hint is left alone.
        if (!TextUtils.isEmpty(nameRow.text)) {
            return;
        }

        int numFields = 0;
        String property = "";
        for (FilterRow r : rows) {
            if (r.values != null && r.values.size() > 0) {
                property = r.text;
                numFields += 1;
                // Stops at the second row with values, so rows after it are not scanned.
                if (numFields > 1) {
                    nameRow.hint = FilterManager.getInstance().nextFilterName();
                    return;
                }
            }
        }

        // At most one property is set here - its value summary becomes the hint
        nameRow.hint = property;
    }


    /**
     * Produces the Filter to save from the current rows. FILTER and QUICK_FILTER create a fresh
     * filter keyed by a random UUID string. EDIT reuses the editingFilter object, so its key and
     * any field not written here keep their stored values.
     */
    private FilterManager.Filter buildFilter() {
        FilterManager.Filter newFilter;

        if (mode == FilterMode.FILTER) {
            newFilter = new FilterManager.Filter(FilterManager.FilterMode.FILTER);
            // A random UUID string gives each new filter its own key, which the EDIT lookup in
            // onCreate later matches against.
            newFilter.key = UUID.randomUUID().toString();

            // Set the name if it was given, otherwise set summary
            if (TextUtils.isEmpty(nameRow.text)) {
                // With no typed name, the hint (generated name or single-property summary) is
                // stored as description, and title is not assigned.
                newFilter.description = nameRow.hint;
            } else {
                newFilter.title = nameRow.text;
            }
        } else if (mode == FilterMode.QUICK_FILTER) {
            // Quick filters take no name at all; nameRow is null in this mode.
            newFilter = new FilterManager.Filter(FilterManager.FilterMode.QUICK_FILTER);
            newFilter.key = UUID.randomUUID().toString();
        } else if (mode == FilterMode.EDIT) {
            // Set the name if it was given, otherwise set summary
            if (TextUtils.isEmpty(nameRow.text)) {
                // Same naming rule as a new filter, applied to the stored object in place.
                editingFilter.description = nameRow.hint;
            } else {
                editingFilter.title = nameRow.text;
            }
            newFilter = editingFilter;
        }
        else {
            newFilter = null;
        }

        // Every mode, edits included, writes the current time in epoch milliseconds into movieId.
        newFilter.movieId = new Date().getTime();
        // Clears hidden, so an edited filter that was hidden becomes visible again.
        newFilter.hidden = false;
        // Row values are copied last, overwriting the filter's stored values field by field.
        copyRowsToFilter(newFilter);
        return newFilter;
    }


    /**
     * Month/day/year without zero padding, formatted with the US locale whatever the device
     * language, in the default time zone. A new SimpleDateFormat per call avoids sharing an
     * instance of that non-thread-safe class.
     */
    private String formatDate(Date dt) {
        DateFormat df = new SimpleDateFormat("M/d/yyyy", Locale.US);
        return df.format(dt);
    }


    /**
     * The steps run in a fixed order: build the filter from the rows, register it, make it current
     * and persist, start the background task, then leave the screen.
     */
    private void saveFilter() {

        // In EDIT mode this is the stored filter object, changed in place.
        Filter newFilter = buildFilter();

        // Save the new filter to the manager
        FilterManager.getInstance().addFilter(newFilter);

        // Apply the new filter to the current filters
        FilterManager.getInstance().setCurrentFilter(newFilter);
        // Persisting comes after both manager updates, so the saved state includes the new or
        // edited filter.
        FilterManager.getInstance().saveFilters();

        // BackgroundTask runs on the shared thread pool executor instead of AsyncTask's default
        // serial executor, with an empty Unit array as its parameters.
        new BackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Unit[0]);

        // Return to the collection list
        resultBundle = new Bundle();
        ((MainBaseActivity)getActivity()).popBackIfNotCollection(this);
    }


    /**
     * Writes each row into newFilter. The switch pairs each FilterKey with one filter field, and
     * readRowValues and describeRowValue use the same pairing, so a mapping change must be made in
     * all three. Spacer and name rows carry key UNDEFINED and fall into an empty case. Values come
     * as plain string lists, string lists with a notSpecified flag, Integer, Long or Date ranges
     * of exactly two elements, a single string, or a TriState.
     */
    private void copyRowsToFilter(Filter newFilter) {
        for (FilterRow row : rows) {
            // A key with no case here leaves the filter unchanged for that row.
            switch (row.key) {
                case UNDEFINED:
                    break;
                case NAME:
                    break;
                case DELETED:
                    break;
                case UUID:
                    break;
                case UPLOADED:
                    break;
                case DATA_CHANGED:
                    break;
                // AUDIOCHANNELS rows fill directors. The list is cleared first so the row fully
                // replaces what an edited filter held. Each element must be a String or the cast
                // throws ClassCastException.
                case AUDIOCHANNELS: {
                    newFilter.directors.clear();
                    if (row.values != null) {
                        for (Object o : row.values) {
                            newFilter.directors.add((String)o);
                        }
                    }
                    break;
                }
                // COUNTRY rows fill audioLanguages with the same clear-and-copy; this kind has no
                // not-specified state.
                case COUNTRY: {
                    newFilter.audioLanguages.clear();
                    if (row.values != null) {
                        for (Object o : row.values) {
                            newFilter.audioLanguages.add((String)o);
                        }
                    }
                    break;
                }
                // Not-specified is detected by comparing the row summary with the localized
                // string, not from the values, and it leaves audio.values empty. If values is null
                // and the text is something else, neither branch runs and notSpecified keeps its
                // prior value.
                case COVERTYPE: {
                    newFilter.audio.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.audio.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.audio.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.audio.values.add((String)o);
                        }
                    }
                    break;
                }
                // DIGITALCOPY rows fill formats, following the COVERTYPE pattern.
                case DIGITALCOPY: {
                    newFilter.formats.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.formats.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.formats.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.formats.values.add((String)o);
                        }
                    }
                    break;
                }
                // CONDITION rows fill conditions, following the COVERTYPE pattern.
                case CONDITION: {
                    newFilter.conditions.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.conditions.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.conditions.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.conditions.values.add((String)o);
                        }
                    }
                    break;
                }
                // These values are Integer ids, not Strings; a String element would fail the cast.
                case PARENTAL_RATING_FOR_MOVIES: {
                    newFilter.durations.ids.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.durations.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.durations.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.durations.ids.add((Integer) o);
                        }
                    }
                    break;
                }
                // PARENTAL_RATING_FOR_TV_SERIES rows fill playlistIds with Integer ids, using the
                // same not-specified handling.
                case PARENTAL_RATING_FOR_TV_SERIES: {
                    newFilter.playlistIds.ids.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.playlistIds.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.playlistIds.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.playlistIds.ids.add((Integer) o);
                        }
                    }
                    break;
                }
                // WATCHED rows fill awards as plain strings. describeRowValue shows only the first
                // entry.
                case WATCHED: {
                    newFilter.awards.clear();
                    if (row.values != null) {
                        for (Object o : row.values) {
                            newFilter.awards.add((String)o);
                        }
                    }
                    break;
                }
                // Reset to unset with -1 bounds first, so a row with zero, one or three values
                // ends up unset. Example: values [2, 8] give from 2, max 8 and unset false.
                case RATING: {
                    newFilter.ratingRange.unset = true;
                    newFilter.ratingRange.from = -1;
                    newFilter.ratingRange.max = -1;
                    if (row.values != null && row.values.size() == 2) {
                        newFilter.ratingRange.from = (Integer)row.values.get(0);
                        newFilter.ratingRange.max = (Integer)row.values.get(1);
                        newFilter.ratingRange.unset = false;
                    }
                    break;
                }
                // Unlike the other ranges, notSpecified is also reset to false here, and the
                // not-specified branch clears unset. describeRowValue and readRowValues test unset
                // first, so this pair of flags is what reads back as not specified.
                case PERSONAL_RATING: {
                    newFilter.addedDate2.unset = true;
                    newFilter.addedDate2.from = -1;
                    newFilter.addedDate2.max = -1;
                    newFilter.addedDate2.notSpecified = false;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.addedDate2.unset = false;
                        newFilter.addedDate2.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        newFilter.addedDate2.from = (Integer)row.values.get(0);
                        newFilter.addedDate2.max = (Integer)row.values.get(1);
                        newFilter.addedDate2.unset = false;
                        newFilter.addedDate2.notSpecified = false;
                    }
                    break;
                }
                // RUNNING_TIME rows fill personalRating with Integer bounds. The not-specified
                // branch sets only notSpecified; unset stays true from the reset above.
                case RUNNING_TIME: {
                    newFilter.personalRating.unset = true;
                    newFilter.personalRating.from = -1;
                    newFilter.personalRating.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.personalRating.notSpecified = true;
                    }
                    else if (row.values != null && row.values.size() == 2) {
                        newFilter.personalRating.notSpecified = false;
                        newFilter.personalRating.from = (Integer)row.values.get(0);
                        newFilter.personalRating.max = (Integer)row.values.get(1);
                        newFilter.personalRating.unset = false;
                    }
                    break;
                }
                // YEAR rows fill personalRating2 with Integer bounds, using the same
                // reset-then-fill steps.
                case YEAR: {
                    newFilter.personalRating2.unset = true;
                    newFilter.personalRating2.from = -1;
                    newFilter.personalRating2.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.personalRating2.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        newFilter.personalRating2.from = (Integer)row.values.get(0);
                        newFilter.personalRating2.max = (Integer)row.values.get(1);
                        newFilter.personalRating2.unset = false;
                        newFilter.personalRating2.notSpecified = false;
                    }
                    break;
                }
                // VIDEO_FORMAT elements are Resolution objects, not strings.
                case VIDEO_FORMAT: {
                    newFilter.resolutionFilter.resolutions.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.resolutionFilter.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.resolutionFilter.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.resolutionFilter.resolutions.add((Resolution)o);
                        }
                    }
                    break;
                }
                // BUDGET bounds are Longs; an Integer element would fail the cast. A row without
                // exactly two values stays unset with -1 bounds.
                case BUDGET: {
                    newFilter.rating.unset = true;
                    newFilter.rating.from = -1;
                    newFilter.rating.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.rating.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        newFilter.rating.from = (Long) row.values.get(0);
                        newFilter.rating.max = (Long) row.values.get(1);
                        newFilter.rating.unset = false;
                        newFilter.rating.notSpecified = false;
                    }
                    break;
                }
                // REVENUE rows fill revenue with Long bounds, following the BUDGET pattern.
                case REVENUE: {
                    newFilter.revenue.unset = true;
                    newFilter.revenue.from = -1;
                    newFilter.revenue.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.revenue.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        newFilter.revenue.from = (Long) row.values.get(0);
                        newFilter.revenue.max = (Long) row.values.get(1);
                        newFilter.revenue.unset = false;
                        newFilter.revenue.notSpecified = false;
                    }
                    break;
                }
                // PURCHASE_PLACE rows fill cast as strings with the not-specified flag.
                case PURCHASE_PLACE: {
                    newFilter.cast.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.cast.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.cast.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.cast.values.add((String)o);
                        }
                    }
                    break;
                }
                // PRODUCTION_COMPANIES rows fill categories as strings with the not-specified
                // flag.
                case PRODUCTION_COMPANIES: {
                    newFilter.categories.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.categories.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.categories.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.categories.values.add((String)o);
                        }
                    }
                    break;
                }
                // Dates are stored as epoch milliseconds through getTime. readRowValues wraps them
                // back into Date objects, so the value round-trips unchanged.
                case PURCHASE_DATE: {
                    newFilter.addedDate.unset = true;
                    newFilter.addedDate.from = -1;
                    newFilter.addedDate.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.addedDate.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        Date fromDate = (Date) row.values.get(0);
                        Date toDate = (Date) row.values.get(1);
                        newFilter.addedDate.from = fromDate.getTime();
                        newFilter.addedDate.max = toDate.getTime();
                        newFilter.addedDate.unset = false;
                        newFilter.addedDate.notSpecified = false;
                    }
                    break;
                }
                // RELEASE_DATE rows fill budget2 with millisecond bounds, using the same date
                // handling as PURCHASE_DATE.
                case RELEASE_DATE: {
                    newFilter.budget2.unset = true;
                    newFilter.budget2.from = -1;
                    newFilter.budget2.max = -1;
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.budget2.notSpecified = true;
                    } else if (row.values != null && row.values.size() == 2) {
                        Date fromDate = (Date) row.values.get(0);
                        Date toDate = (Date) row.values.get(1);
                        newFilter.budget2.from = fromDate.getTime();
                        newFilter.budget2.max = toDate.getTime();
                        newFilter.budget2.unset = false;
                        newFilter.budget2.notSpecified = false;
                    }

                    break;
                }
                // Accepts exactly one string. Anything else leaves sortBy empty, which
                // readRowValues and describeRowValue treat as no selection.
                case NOTES:
                    newFilter.sortBy = "";
                    if (row.values != null && row.values.size() == 1) {
                        newFilter.sortBy = (String) row.values.get(0);
                    }
                    break;
                // TAGS rows fill sortField under the same single-string rule.
                case TAGS:
                    newFilter.sortField = "";
                    if (row.values != null && row.values.size() == 1) {
                        newFilter.sortField = (String) row.values.get(0);
                    }
                    break;
                // Only the first element is used; a null or empty list means ANY.
                case ONLINE:
                    if (row.values != null && row.values.size() > 0) {
                        newFilter.isFavourite = (TriState) row.values.get(0);
                    } else {
                        newFilter.isFavourite = TriState.ANY;
                    }
                    break;
                // REGIONCODE rows fill audioFormats as strings with the not-specified flag.
                case REGIONCODE: {
                    newFilter.audioFormats.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.audioFormats.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.audioFormats.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.audioFormats.values.add((String)o);
                        }
                    }
                    break;
                }
                // AUDIOFORMAT rows fill conditionsSet as strings with the not-specified flag.
                case AUDIOFORMAT: {
                    newFilter.conditionsSet.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.conditionsSet.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.conditionsSet.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.conditionsSet.values.add((String)o);
                        }
                    }
                    break;
                }
                // AUDIOTRACK_LANGUAGE rows fill lentTo as strings with the not-specified flag.
                case AUDIOTRACK_LANGUAGE: {
                    newFilter.lentTo.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.lentTo.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.lentTo.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.lentTo.values.add((String)o);
                        }
                    }
                    break;
                }
                // ASPECT_RATIO rows fill countries2 as strings with the not-specified flag.
                case ASPECT_RATIO: {
                    newFilter.countries2.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.countries2.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.countries2.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.countries2.values.add((String)o);
                        }
                    }
                    break;
                }
                // SPOKEN_LANGUAGES rows fill excludedLanguages as strings with the not-specified
                // flag.
                case SPOKEN_LANGUAGES: {
                    newFilter.excludedLanguages.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.excludedLanguages.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.excludedLanguages.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.excludedLanguages.values.add((String)o);
                        }
                    }
                    break;
                }
                // HIGHDYNAMICRANGE rows fill certificates as strings with the not-specified flag.
                case HIGHDYNAMICRANGE: {
                    newFilter.certificates.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.certificates.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.certificates.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.certificates.values.add((String)o);
                        }
                    }
                    break;
                }
                // ITEM_TYPE rows fill items as a plain string list with no not-specified state.
                case ITEM_TYPE: {
                    newFilter.items.clear();
                    if (row.values != null) {
                        for (Object o : row.values) {
                            newFilter.items.add((String)o);
                        }
                    }
                    break;
                }
                // MEDIA_TYPE elements are FilterManager.Item objects; describeRowValue shows each
                // through its label resource.
                case MEDIA_TYPE: {
                    newFilter.mediaTypeFilter.mediaTypes.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.mediaTypeFilter.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.mediaTypeFilter.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.mediaTypeFilter.mediaTypes.add((Item) o);
                        }
                    }
                    break;
                }
                // CATEGORIES rows fill companies as strings with the not-specified flag.
                case CATEGORIES: {
                    newFilter.companies.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.companies.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.companies.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.companies.values.add((String)o);
                        }
                    }
                    break;
                }
                // GENRE rows fill countries as strings with the not-specified flag.
                case GENRE: {
                    newFilter.countries.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.countries.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.countries.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.countries.values.add((String)o);
                        }
                    }
                    break;
                }
                // LOANED_OUT stores its TriState in isSeen: the first element, or ANY when nothing
                // is selected.
                case LOANED_OUT: {
                    if (row.values != null && row.values.size() > 0) {
                        newFilter.isSeen = (TriState) row.values.get(0);
                    }
                    else {
                        newFilter.isSeen = TriState.ANY;
                    }
                    break;
                }
                // LENT_DUE is a date range with no not-specified state. Fewer or more than two
                // values leave it unset with -1 bounds.
                case LENT_DUE: {
                    newFilter.budget.unset = true;
                    newFilter.budget.from = -1;
                    newFilter.budget.max = -1;
                    if (row.values != null && row.values.size() == 2) {
                        Date fromDate = (Date) row.values.get(0);
                        Date toDate = (Date) row.values.get(1);
                        newFilter.budget.from = fromDate.getTime();
                        newFilter.budget.max = toDate.getTime();
                        newFilter.budget.unset = false;
                    }

                    break;
                }
                // LENT_TO rows fill nominations as a plain string list.
                case LENT_TO: {
                    newFilter.nominations.clear();
                    if (row.values != null) {
                        for (Object o : row.values) {
                            newFilter.nominations.add((String)o);
                        }
                    }
                    break;
                }
                // SUBTITLE_LANGUAGE rows fill actors as strings with the not-specified flag.
                case SUBTITLE_LANGUAGE: {
                    newFilter.actors.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.actors.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.actors.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.actors.values.add((String)o);
                        }
                    }
                    break;
                }
                // IS_3D stores its TriState in hasPoster, and IS_MASTEREDIN4K below stores its
                // TriState in hasTrailer.
                case IS_3D: {
                    if (row.values != null && row.values.size() > 0) {
                        newFilter.hasPoster = (TriState) row.values.get(0);
                    } else {
                        newFilter.hasPoster = TriState.ANY;
                    }
                    break;
                }
                case IS_MASTEREDIN4K: {
                    if (row.values != null && row.values.size() > 0) {
                        newFilter.hasTrailer = (TriState) row.values.get(0);
                    } else {
                        newFilter.hasTrailer = TriState.ANY;
                    }
                    break;
                }
                // STUDIO rows fill genres as strings with the not-specified flag.
                case STUDIO: {
                    newFilter.genres.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.genres.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.genres.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.genres.values.add((String)o);
                        }
                    }
                    break;
                }
                // ADDED_DATE fills budgetRange as a millisecond date range with no not-specified
                // state.
                case ADDED_DATE: {
                    newFilter.budgetRange.unset = true;
                    newFilter.budgetRange.from = -1;
                    newFilter.budgetRange.max = -1;
                    if (row.values != null && row.values.size() == 2) {
                        Date fromDate = (Date) row.values.get(0);
                        Date toDate = (Date) row.values.get(1);
                        newFilter.budgetRange.from = fromDate.getTime();
                        newFilter.budgetRange.max = toDate.getTime();
                        newFilter.budgetRange.unset = false;
                    }

                    break;
                }
                // LOCATION rows fill bookmarks as strings with the not-specified flag.
                case LOCATION: {
                    newFilter.bookmarks.values.clear();
                    if (row.text != null && row.text.equals(getActivity().getString(R.string.notspecified))) {
                        newFilter.bookmarks.notSpecified = true;
                    } else if (row.values != null) {
                        newFilter.bookmarks.notSpecified = false;
                        for (Object o : row.values) {
                            newFilter.bookmarks.values.add((String)o);
                        }
                    }
                    break;
                }
            }
        }
    }


    /**
     * Inverse of copyRowsToFilter, used to seed EDIT rows. Returns a fresh list holding the stored
     * selection in the element types that copyRowsToFilter casts to, or an empty list when nothing
     * is selected. Example: a PURCHASE_DATE range stored as 1000 and 2000 milliseconds becomes
     * [new Date(1000), new Date(2000)], and copying back yields 1000 and 2000.
     */
    private ArrayList<Object> readRowValues(FilterKey key, Filter filter) {
        ArrayList<Object> list = new ArrayList<>();

        switch (key) {
            case UNDEFINED:
                break;
            case NAME:
                break;
            case DELETED:
                break;
            case UUID:
                break;
            case UPLOADED:
                break;
            case DATA_CHANGED:
                break;
            case AUDIOCHANNELS: {
                // Plain lists are copied whole; an empty stored list gives an empty result.
                list.addAll(filter.directors);
                break;
            }
            case COUNTRY: {
                list.addAll(filter.audioLanguages);
                break;
            }
            case COVERTYPE: {
                // Copied without checking notSpecified; for this key the not-specified state is
                // carried by the summary text from describeRowValue.
                list.addAll(filter.audio.values);
                break;
            }
            case DIGITALCOPY: {
                list.addAll(filter.formats.values);
                break;
            }
            case CONDITION: {
                // A not-specified condition filter yields no values, and the row's summary text
                // carries that state instead.
                if (!filter.conditions.notSpecified && filter.conditions.values.size() > 0) {
                    list.addAll(filter.conditions.values);
                }
                break;
            }
            case PARENTAL_RATING_FOR_MOVIES: {
                list.addAll(filter.durations.ids);
                break;
            }
            case PARENTAL_RATING_FOR_TV_SERIES: {
                list.addAll(filter.playlistIds.ids);
                break;
            }
            case WATCHED: {
                list.addAll(filter.awards);
                break;
            }
            case RATING: {
                if (!filter.ratingRange.unset) {
                    // The bounds are cast to int, so the list holds Integers, matching the Integer
                    // casts in copyRowsToFilter.
                    list.add((int)filter.ratingRange.from);
                    list.add((int)filter.ratingRange.max);
                }
                break;
            }
            case PERSONAL_RATING: {
                // Only a set, specified range produces values; the not-specified case is left to
                // the summary text.
                if (!filter.addedDate2.unset && !filter.addedDate2.notSpecified) {
                    list.add((int)filter.addedDate2.from);
                    list.add((int)filter.addedDate2.max);
                }
                break;
            }
            case RUNNING_TIME: {
                if (!filter.personalRating.unset && !filter.personalRating.notSpecified) {
                    list.add((int)filter.personalRating.from);
                    list.add((int)filter.personalRating.max);
                }
                break;
            }
            case YEAR: {
                if (!filter.personalRating2.unset && !filter.personalRating2.notSpecified) {
                    list.add((int)filter.personalRating2.from);
                    list.add((int)filter.personalRating2.max);
                }
                break;
            }
            case VIDEO_FORMAT: {
                list.addAll(filter.resolutionFilter.resolutions);
                break;
            }
            case BUDGET: {
                if (!filter.rating.unset && !filter.rating.notSpecified) {
                    // Added without a cast, so the bounds box to the field's own type;
                    // copyRowsToFilter reads them back with a Long cast.
                    list.add(filter.rating.from);
                    list.add(filter.rating.max);
                }
                break;
            }
            case REVENUE: {
                if (!filter.revenue.unset && !filter.revenue.notSpecified) {
                    list.add(filter.revenue.from);
                    list.add(filter.revenue.max);
                }
                break;
            }
            case PURCHASE_PLACE: {
                if (!filter.cast.notSpecified && filter.cast.values.size() > 0) {
                    list.addAll(filter.cast.values);
                }
                break;
            }
            case PURCHASE_DATE: {
                if (!filter.addedDate.unset && !filter.addedDate.notSpecified) {
                    // Millisecond bounds are wrapped in Date objects, matching the Date casts in
                    // copyRowsToFilter.
                    list.add(new Date(filter.addedDate.from));
                    list.add(new Date(filter.addedDate.max));
                }
                break;
            }
            case RELEASE_DATE: {
                if (!filter.budget2.unset && !filter.budget2.notSpecified) {
                    list.add(new Date(filter.budget2.from));
                    list.add(new Date(filter.budget2.max));
                }
                break;
            }
            case NOTES:
                // An empty or null sortBy yields no element, matching the single-string rule on
                // the way in.
                if (!TextUtils.isEmpty(filter.sortBy)) {
                    list.add(filter.sortBy);
                }
                break;
            case TAGS:
                if (!TextUtils.isEmpty(filter.sortField)) {
                    list.add(filter.sortField);
                }
                break;
            case ONLINE:
                // ANY is left out so the list stays empty for the default state.
                if (filter.isFavourite != TriState.ANY) {
                    list.add(filter.isFavourite);
                }
                break;
            case REGIONCODE: {
                list.addAll(filter.audioFormats.values);
                break;
            }
            case AUDIOFORMAT: {
                if (!filter.conditionsSet.notSpecified && filter.conditionsSet.values.size() > 0) {
                    list.addAll(filter.conditionsSet.values);
                }
                break;
            }
            case AUDIOTRACK_LANGUAGE: {
                if (!filter.lentTo.notSpecified && filter.lentTo.values.size() > 0) {
                    list.addAll(filter.lentTo.values);
                }
                break;
            }
            case ASPECT_RATIO: {
                if (!filter.countries2.notSpecified && filter.countries2.values.size() > 0) {
                    list.addAll(filter.countries2.values);
                }
                break;
            }
            case SPOKEN_LANGUAGES: {
                if (!filter.excludedLanguages.notSpecified && filter.excludedLanguages.values.size() > 0) {
                    list.addAll(filter.excludedLanguages.values);
                }
                break;
            }
            case PRODUCTION_COMPANIES: {
                if (!filter.categories.notSpecified && filter.categories.values.size() > 0) {
                    list.addAll(filter.categories.values);
                }
                break;
            }
            case HIGHDYNAMICRANGE: {
                list.addAll(filter.certificates.values);
                break;
            }
            case ITEM_TYPE: {
                list.addAll(filter.items);
                break;
            }
            case MEDIA_TYPE: {
                list.addAll(filter.mediaTypeFilter.mediaTypes);
                break;
            }
            case CATEGORIES: {
                list.addAll(filter.companies.values);
                break;
            }
            case GENRE: {
                list.addAll(filter.countries.values);
                break;
            }
            case LOANED_OUT: {
                if (filter.isSeen != TriState.ANY) {
                    list.add(filter.isSeen);
                }
                break;
            }
            case LENT_DUE: {
                // This range has no not-specified flag, so only unset is checked.
                if (!filter.budget.unset) {
                    list.add(new Date(filter.budget.from));
                    list.add(new Date(filter.budget.max));
                }
                break;
            }
            case LENT_TO: {
                list.addAll(filter.nominations);
                break;
            }
            case SUBTITLE_LANGUAGE: {
                if (!filter.actors.notSpecified && filter.actors.values.size() > 0) {
                    list.addAll(filter.actors.values);
                }
                break;
            }
            case IS_3D: {
                if (filter.hasPoster != TriState.ANY) {
                    list.add(filter.hasPoster);
                }
                break;
            }
            case IS_MASTEREDIN4K: {
                if (filter.hasTrailer != TriState.ANY) {
                    list.add(filter.hasTrailer);
                }
                break;
            }
            case STUDIO: {
                if (!filter.genres.notSpecified && filter.genres.values.size() > 0) {
                    list.addAll(filter.genres.values);
                }
                break;
            }
            case ADDED_DATE: {
                if (!filter.budgetRange.unset) {
                    list.add(new Date(filter.budgetRange.from));
                    list.add(new Date(filter.budgetRange.max));
                }
                break;
            }
            case LOCATION: {
                if (!filter.bookmarks.notSpecified && filter.bookmarks.values.size() > 0) {
                    list.addAll(filter.bookmarks.values);
                }
                break;
            }
        }

        return list;
    }


    /**
     * Builds the summary text for an EDIT row. List kinds show "not specified" when flagged, "any"
     * when empty, and otherwise each item followed by ", ". Range kinds show "from - max", and
     * TriState kinds show the state's label. The trailing separator is trimmed at the end; for
     * example ["A", "B"] builds "A, B, " and returns "A, B". A key with no case returns an empty
     * string.
     */
    private String describeRowValue(FilterKey key, Filter filter) {

        StringBuilder sb = new StringBuilder();

        switch (key) {
            case UNDEFINED:
                break;
            case NAME:
                break;
            case DELETED:
                break;
            case UUID:
                break;
            case UPLOADED:
                break;
            case DATA_CHANGED:
                break;
            case AUDIOCHANNELS: {
                if (filter.directors.size() == 0) {
                    // Plain lists have no flag, so an empty list is the only way to get "any".
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.directors) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case COUNTRY: {
                if (filter.audioLanguages.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.audioLanguages) {
                        // Stored entries are country names; each is mapped through
                        // Country.fromName to its localized name resource.
                        Country c = Country.fromName(s);
                        sb.append(getString(c.nameResId));
                        sb.append(", ");
                    }
                }
                break;
            }
            case COVERTYPE: {
                // notSpecified is tested before emptiness, so a flagged filter reads "not
                // specified". updateDoneButton and copyRowsToFilter recognise the selection by
                // this exact text.
                if (filter.audio.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.audio.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.audio.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case DIGITALCOPY: {
                if (filter.formats.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.formats.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.formats.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case CONDITION: {
                if (filter.conditions.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.conditions.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.conditions.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case PARENTAL_RATING_FOR_MOVIES: {
                if (filter.durations.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.durations.ids.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Integer d : filter.durations.ids) {
                        // Integer ids are appended as numbers.
                        sb.append(d);
                        sb.append(", ");
                    }
                }
                break;
            }
            case PARENTAL_RATING_FOR_TV_SERIES: {
                if (filter.playlistIds.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.playlistIds.ids.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Integer d : filter.playlistIds.ids) {
                        sb.append(d);
                        sb.append(", ");
                    }
                }
                break;
            }
            case WATCHED: {
                // The stored value is a keyword, optionally followed by a user name
                if (filter.awards.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    // Only the first entry is described, and an entry matching none of the four
                    // forms appends nothing.
                    String w = filter.awards.get(0);
                    if ("Watched".equals(w)) {
                        sb.append(getString(R.string.watched));
                    } else if ("NotWatched".equals(w)) {
                        sb.append(getString(R.string.not_watched));
                    } else if (w.startsWith("NotWatchedBy")) {
                        sb.append(getString(R.string.not_watched_by));
                        sb.append(" ");
                        // 12 is the length of "NotWatchedBy", so only what follows the prefix is
                        // appended; "NotWatchedByX" gives the label, a space and "X".
                        sb.append(w.substring(12));
                    } else if (w.startsWith("WatchedBy")) {
                        sb.append(getString(R.string.watched_by));
                        sb.append(" ");
                        // 9 is the length of "WatchedBy", so "WatchedByX" gives the label, a space
                        // and "X".
                        sb.append(w.substring(9));
                    }
                }
                break;
            }
            case RATING: {
                if (filter.ratingRange.unset) {
                    sb.append(getString(R.string.any));
                } else {
                    // Bounds are appended as raw numbers; example: from 2 and max 8 read "2 - 8".
                    sb.append(filter.ratingRange.from);
                    sb.append(" - ");
                    sb.append(filter.ratingRange.max);
                }
                break;
            }
            case PERSONAL_RATING: {
                // unset is tested before notSpecified, so only the unset false, notSpecified true
                // pair written by copyRowsToFilter shows "not specified".
                if (filter.addedDate2.unset) {
                    sb.append(getString(R.string.any));
                }
                else if (filter.addedDate2.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.addedDate2.from);
                    sb.append(" - ");
                    sb.append(filter.addedDate2.max);
                }
                break;
            }
            case RUNNING_TIME: {
                if (filter.personalRating.unset) {
                    sb.append(getString(R.string.any));
                }
                else if (filter.personalRating.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.personalRating.from);
                    sb.append(" - ");
                    sb.append(filter.personalRating.max);
                }
                break;
            }
            case YEAR: {
                if (filter.personalRating2.unset) {
                    sb.append(getString(R.string.any));
                }
                else if (filter.personalRating2.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.personalRating2.from);
                    sb.append(" - ");
                    sb.append(filter.personalRating2.max);
                }
                break;
            }
            case VIDEO_FORMAT: {
                if (filter.resolutionFilter.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.resolutionFilter.resolutions.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Resolution r : filter.resolutionFilter.resolutions) {
                        // Each Resolution contributes its own label.
                        sb.append(r.getLabel());
                        sb.append(", ");
                    }
                }
                break;
            }
            case BUDGET: {
                if (filter.rating.unset) {
                    sb.append(getString(R.string.any));
                } else if (filter.rating.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.rating.from);
                    sb.append(" - ");
                    sb.append(filter.rating.max);
                }
                break;
            }
            case REVENUE: {
                if (filter.revenue.unset) {
                    sb.append(getString(R.string.any));
                } else if (filter.revenue.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(filter.revenue.from);
                    sb.append(" - ");
                    sb.append(filter.revenue.max);
                }
                break;
            }
            case PURCHASE_PLACE: {
                if (filter.cast.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.cast.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.cast.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case RELEASE_DATE: {
                if (filter.budget2.unset) {
                    sb.append(getString(R.string.any));
                } else if (filter.budget2.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    // Both bounds go through formatDate, so they appear as month/day/year in the
                    // US style.
                    sb.append(formatDate(new Date(filter.budget2.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.budget2.max)));
                }
                break;
            }
            case PURCHASE_DATE: {
                if (filter.addedDate.unset) {
                    sb.append(getString(R.string.any));
                } else if (filter.addedDate.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else {
                    sb.append(formatDate(new Date(filter.addedDate.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.addedDate.max)));
                }
                break;
            }
            case PRODUCTION_COMPANIES: {
                if (filter.categories.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.categories.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.categories.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case ONLINE: {
                // Shows the label of whatever state is stored, ANY included, so this summary is
                // never empty.
                int isFavItem = filter.isFavourite.getLabelRes();
                sb.append(getString(isFavItem));
                break;
            }
            case SPOKEN_LANGUAGES: {
                if (filter.excludedLanguages.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.excludedLanguages.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.excludedLanguages.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case REGIONCODE: {
                if (filter.audioFormats.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.audioFormats.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.audioFormats.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case AUDIOFORMAT: {
                if (filter.conditionsSet.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.conditionsSet.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.conditionsSet.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case AUDIOTRACK_LANGUAGE: {
                if (filter.lentTo.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.lentTo.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.lentTo.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case ASPECT_RATIO: {
                if (filter.countries2.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.countries2.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.countries2.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case HIGHDYNAMICRANGE: {
                if (filter.certificates.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.certificates.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.certificates.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case ITEM_TYPE: {
                if (filter.items.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.items) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case MEDIA_TYPE: {
                if (filter.mediaTypeFilter.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.mediaTypeFilter.mediaTypes.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (Item m : filter.mediaTypeFilter.mediaTypes) {
                        // Each Item contributes the string behind its label resource.
                        sb.append(getString(m.getLabelResource()));
                        sb.append(", ");
                    }
                }
                break;
            }
            case CATEGORIES: {
                if (filter.companies.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.companies.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.companies.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case GENRE: {
                if (filter.countries.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.countries.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.countries.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case LOANED_OUT: {
                // Same TriState labelling as ONLINE, read from isSeen.
                int nominatedEnumValue = filter.isSeen.getLabelRes();
                sb.append(getString(nominatedEnumValue));
                break;
            }
            case LENT_DUE: {
                if (filter.budget.unset) {
                    sb.append(getString(R.string.any));
                } else {
                    // This range has no not-specified flag, so it is either "any" or a formatted
                    // date span.
                    sb.append(formatDate(new Date(filter.budget.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.budget.max)));
                }
                break;
            }
            case LENT_TO: {
                if (filter.nominations.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.nominations) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case SUBTITLE_LANGUAGE: {
                if (filter.actors.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.actors.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.actors.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case IS_3D: {
                // IS_3D and IS_MASTEREDIN4K show the label of their TriState, including ANY.
                int posterResId = filter.hasPoster.getLabelRes();
                sb.append(getString(posterResId));
                break;
            }
            case IS_MASTEREDIN4K: {
                int trailerResId = filter.hasTrailer.getLabelRes();
                sb.append(getString(trailerResId));
                break;
            }
            case STUDIO: {
                if (filter.genres.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.genres.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.genres.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
            case ADDED_DATE: {
                if (filter.budgetRange.unset) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(formatDate(new Date(filter.budgetRange.from)));
                    sb.append(" - ");
                    sb.append(formatDate(new Date(filter.budgetRange.max)));
                }
                break;
            }
            case NOTES: {
                if (TextUtils.isEmpty(filter.sortBy)) {
                    sb.append(getString(R.string.any));
                } else {
                    // Shown exactly as stored.
                    sb.append(filter.sortBy);
                }
                break;
            }
            case TAGS: {
                if (TextUtils.isEmpty(filter.sortField)) {
                    sb.append(getString(R.string.any));
                } else {
                    sb.append(filter.sortField);
                }
                break;
            }
            case LOCATION: {
                if (filter.bookmarks.notSpecified) {
                    sb.append(getString(R.string.notspecified));
                } else if (filter.bookmarks.values.size() == 0) {
                    sb.append(getString(R.string.any));
                } else {
                    for (String s : filter.bookmarks.values) {
                        sb.append(s);
                        sb.append(", ");
                    }
                }
                break;
            }
        }

        String summary = sb.toString();
        // Removes the separator left after the last list item; range and label summaries never end
        // with it.
        if (summary.endsWith(", ")) {
            summary = summary.substring(0, summary.length() - 2);
        }

        return summary;
    }



    // ADAPTER

    // Adapter to display the rows
    private class FilterRowAdapter extends BaseAdapter {

        /**
         * Same list object as the fragment's rows field, so changes made there show on the next
         * redraw.
         */
        private ArrayList<FilterRow> rows;

        public FilterRowAdapter(ArrayList<FilterRow> the_rows) {
            super();
            rows = the_rows;
        }

        /**
         * Opens the value picker screen with the row's key as an ordinal, its title resource, its
         * value kind as an ordinal, the option list from FilterManager, and the row's current
         * values and summary. The chosen result comes back through the activity's pending bundle,
         * which applyPickerResult reads using the same "property_type" key.
         */
        private void openValuePicker(FilterRow row, View view) {

            // Launch the value picker fragment
            ArrayList<AbstractMap.SimpleEntry<String, Object>> values = FilterManager.getInstance().getValueOptions(row.key);
            Bundle extras = new Bundle();
            extras.putInt("property_type", row.key.ordinal());
            extras.putInt("FRAGMENT_TITLE_STRING_RES_ID", row.key.getLabelResource());
            extras.putInt("property_value_type", row.key.getKind().ordinal());
            extras.putSerializable("property_localized_values", values);
            // row.values is null for untouched rows in FILTER and QUICK_FILTER modes; a Bundle
            // accepts null values.
            extras.putSerializable("property_current_value", row.values);
            extras.putSerializable("property_current_valuestring", row.text);

            ((MainBaseActivity)getActivity()).showFragmentWithArgs(Screen.COLLECTION_LIST_FILTER_PROPERTY_VALUE, extras);
        }

        /**
         * Borderless closing spacer. Every bind method sets all five sub-views and the click
         * listener because one recycled layout serves every row type.
         */
        private void bindBottomSpace(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.edit_text).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            // Clearing the listener stops a recycled property view from opening the picker.
            view.setOnClickListener(null);
        }

        /**
         * Shows the name field filled from the row; edits flow back into row.text, which
         * buildFilter and updateNameSummary read.
         */
        private void bindEditText(View view, FilterRow row) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.edit_text).setVisibility(View.VISIBLE);
            ((EditTextWithClearButton)view.findViewById(R.id.edit_text)).clearListeners();
            ((EditTextWithClearButton)view.findViewById(R.id.edit_text)).setHint(row.hint);
            ((EditTextWithClearButton)view.findViewById(R.id.edit_text)).setText(row.text);
            ((EditTextWithClearButton)view.findViewById(R.id.edit_text)).getEditText().requestFocus();
            ((EditTextWithClearButton)view.findViewById(R.id.edit_text)).setTextWatcher(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Stores each change at once, so the typed name survives redraws and is
                    // current when Done is pressed. The watcher is attached after setText, so
                    // filling the field from row.text does not pass through it.
                    row.text = s.toString();
                }
            });
            // The name field always gets the full-width border, like the spacer below it.
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.setOnClickListener(null);
        }


        /**
         * Shows the key's label and summary, with a full-width bottom border on the last property
         * row and a short one on the others.
         */
        private void bindFilterProperty(View view, FilterRow row) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.edit_text).setVisibility(View.GONE);

            if (row.isLast) {
                view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
                view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            }
            else {
                view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
                view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.title)).setText(row.key.getLabelResource());
            ((TextView) view.findViewById(R.id.value_text)).setText(row.text);
            // Grey text means nothing is selected: no values and a summary other than "not
            // specified". A not-specified selection has no values but still shows in the selected
            // colour.
            if ((row.values == null || row.values.size() == 0) && !CollectionFilterFragment.this.getString(R.string.notspecified).equals(row.text)) {
                ((TextView) view.findViewById(R.id.value_text)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_7Color));
            } else {
                ((TextView) view.findViewById(R.id.value_text)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            }

            FilterRowAdapter filterRowAdapter = this;
            // The lambda captures this row, and getView rebinds the listener whenever a recycled
            // view shows another row.
            view.setOnClickListener(v -> filterRowAdapter.openValuePicker(row, v));
        }


        /**
         * Spacer with a full-width bottom border and no click handling.
         */
        private void bindSpaceRow(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.edit_text).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.setOnClickListener(null);
        }


        /**
         * Reuses convertView when one is offered. The matching bind method then resets every
         * sub-view, so state from the row the view showed before does not leak through.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null) {
                // Inflated with a null parent, so the item's root layout params are not resolved
                // against the ListView.
                v = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_property_list_item, null);
            }

            final FilterRow row = this.rows.get(position);

            // A row of type UNDEFINED matches no branch, and the view is returned as it was.
            if (row.type == RowType.SPACE) {
                bindSpaceRow(v);
            } else if (row.type == RowType.EDIT_TEXT) {
                bindEditText(v, row);
            } else if (row.type == RowType.FILTER_PROPERTY) {
                bindFilterProperty(v, row);
            } else if (row.type == RowType.BOTTOM_SPACE) {
                bindBottomSpace(v);
            }

            return v;
        }


        public int getCount() {
            // Spacers and the name field are counted as rows too.
            return this.rows.size();
        }


        public Object getItem(int id) {
            return this.rows.get(id);
        }


        public long getItemId(int id) {
            // The position doubles as the id; rows have no stable identity.
            return (long) id;
        }
    }


    /**
     * Returns true so the menu system treats the click as handled.
     */
    private class DoneMenuClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            saveFilter();
            return true;
        }
    }


    /**
     * Passed between screens by ordinal under the "mode" argument, so the constants must keep
     * their order. UNDEFINED is only the field's value before onCreate.
     */
    public enum FilterMode {
        UNDEFINED,
        QUICK_FILTER,
        FILTER,
        EDIT
    }
}
