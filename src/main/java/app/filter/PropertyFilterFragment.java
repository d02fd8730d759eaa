/*
 * Shows the values of one filter property as a selectable list, or as a free-text field for the
 * TEXT kind, and returns the user's choice in a Bundle. onCreate reads the property, its kind, the
 * table of localized labels and values, and the current selection from the fragment arguments.
 * onActivityCreated then either reveals the text field or builds a flat row list with buildItems
 * and binds it through ValueAdapter. The adapter and commitSelection share that row list and the
 * anyItem and notSpecifiedItem references, so taps change the same FilterItem objects that
 * commitSelection later reads by fixed row positions. commitSelection runs from the Done menu
 * item, or directly on a tap for single select. It stores the values and a summary in
 * resultBundle, which getExtraArgs exposes, and then asks the activity to pop this screen.
 */
package app.filter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.util.FragmentRouter;
import app.util.SimpleBaseFragment;
import app.util.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Unchecked warnings are suppressed for the casts in onCreate, which turn serializables from the
 * argument Bundle back into typed ArrayLists.
 */
@SuppressWarnings("unchecked")
public class PropertyFilterFragment extends SimpleBaseFragment {

    /**
     * Row positions when the Any row and its spacer are present: 0 is the leading space, 1 is Any
     * and 2 is the spacer, so the first and second value rows land at 3 and 4.
     */
    public final int rangeFromItemIndex = 3;
    public final int rangeToItemIndex = 4;
    /**
     * Positions for a layout with no Any row, as buildItems produces for
     * ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED. After the leading space, the two value rows sit
     * at 1 and 2.
     */
    public final int localizedFromIndex = 1;
    public final int localizedToIndex = 2;
    /**
     * Same positions as the range item indices. commitSelection switches its date indices to these
     * once row 3 or row 4 holds a Date.
     */
    public final int rangeFromValueIndex = 3;
    public final int rangeToValueIndex = 4;
    /**
     * Starting date indices, kept when neither row 3 nor row 4 holds a Date.
     */
    public final int singleFromIndex = 1;
    public final int singleToIndex = 2;

    /**
     * A new US-locale formatter is built on each call. The month and day print without leading
     * zeros and the year with four digits. Both the date-row summaries and the committed
     * date-range summary use it.
     */
    private String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        return format.format(date);
    }

    /**
     * Turns the current row state into a result: a list of chosen values and a display summary,
     * both built per kind. An empty value list paired with the Any or Not specified label stands
     * for those choices. Apart from TEXT, which reads the edit field, it reads the shared items
     * list and the anyItem and notSpecifiedItem fields, so it depends on onActivityCreated having
     * built them.
     */
    private void commitSelection() {
        ArrayList<Object> selectedValues = new ArrayList<>();
        // A kind that matches no branch below leaves the summary empty and the value list empty.
        String summary = "";
        // Collect selected values
        if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
            for (FilterItem item : items) {
                if (!item.selected) {
                    continue;
                }
                // An Any or Not specified row replaces the summary with its own label and stops
                // the scan.
                if (item.itemType == ItemType.ANY_VALUE) {
                    summary = getString(R.string.any);
                    break;
                } else if (item.itemType == ItemType.NOTSPECIFIED_VALUE) {
                    summary = getString(R.string.notspecified);
                    break;
                }
                // Labels are joined with a trailing separator. For example, selected rows labelled
                // Drama and Comedy give "Drama, Comedy, ", which the trim below turns into "Drama,
                // Comedy".
                summary += item.label.toString() + ", ";
                selectedValues.add(item.value);
            }
            if (summary.endsWith(", ")) {
                summary = summary.substring(0, summary.length() - 2);
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT) {
            // Single selection
            for (FilterItem item : items) {
                if (item.selected == false) {
                    continue;
                }
                if (item.itemType == ItemType.ANY_VALUE) {
                    summary = getString(R.string.any);
                    break;
                } else if (item.itemType == ItemType.NOTSPECIFIED_VALUE) {
                    summary = getString(R.string.notspecified);
                    break;
                }
                // For WATCHED the label stands alone; other properties prefix it with the screen
                // title. The loop does not break after a value row, so if several rows are
                // selected, each value is added and the summary shows the last one.
                if (propertyType == FilterManager.FilterKey.WATCHED) {
                    summary = item.label.toString();
                } else {
                    summary = getString(titleResId) + ": " + item.label.toString();
                }
                selectedValues.add(item.value);
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
            // Date range
            int currentFromIndex = singleFromIndex;
            int currentToIndex = singleToIndex;
            // Any is checked before Not specified. Either one yields an empty value list.
            if (anyItem != null && anyItem.selected == true) {
                summary = getString(R.string.any);
            } else if (notSpecifiedItem != null && notSpecifiedItem.selected == true) {
                summary = getString(R.string.notspecified);
            } else {
                // The indices move to rows 3 and 4 when either of those rows holds a Date, which
                // is the case when the spacer after Any exists.
                if (items.get(rangeFromItemIndex).value instanceof Date || items.get(rangeToItemIndex).value instanceof Date) {
                    currentFromIndex = rangeFromValueIndex;
                    currentToIndex = rangeToValueIndex;
                }
                // An unset start entry has no row, so the end date sits at 3 and the start keeps
                // the entry's zero date.
                boolean startUnset = !(items.get(currentToIndex).value instanceof Date) && ((Date) localizedValues.get(0).getValue()).getTime() == 0;
                // Example: the start entry is unset and only an end row exists, so the items are
                // the space, Any, the spacer, the end date and a closing space. Row 4 holds no
                // Date, so from is the epoch date and to is read from row 3.
                Date from = startUnset ? new Date(0) : ((Date) items.get(currentFromIndex).value);
                Date to = ((Date) items.get(startUnset ? currentFromIndex : currentToIndex).value);
                // Bar an unset start, these are the Date objects the rows hold, so the rows
                // themselves are reset to midnight as well. Hours, minutes and seconds are zeroed.
                from.setHours(0);
                from.setMinutes(0);
                from.setSeconds(0);
                to.setHours(0);
                to.setMinutes(0);
                to.setSeconds(0);
                selectedValues.add(from);
                selectedValues.add(to);
                summary = formatDate(from) + " - " + formatDate(to);
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
            // Int range
            if (anyItem != null && anyItem.selected == true) {
                summary = getString(R.string.any);
            } else if (notSpecifiedItem != null && notSpecifiedItem.selected == true) {
                summary = getString(R.string.notspecified);
            } else {
                // Only rows 3 and 4 are read, so the first two number rows form the range. For
                // example, rows holding 2 and 8 give the values [2, 8] and the summary "2 - 8".
                int from = ((int) items.get(rangeFromItemIndex).value);
                int to = ((int) items.get(rangeToItemIndex).value);
                selectedValues.add(from);
                selectedValues.add(to);
                summary = String.valueOf(from) + " - " + String.valueOf(to);
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            // Int values range
            if (anyItem != null && anyItem.selected == true) {
                summary = getString(R.string.any);
            } else if (notSpecifiedItem != null && notSpecifiedItem.selected == true) {
                summary = getString(R.string.notspecified);
            } else {
                // Rows 3 and 4 are tried first. A null there means the layout has no Any row; for
                // the WITH_NOTSPECIFIED kind, row 3 is then a space. In that case rows 1 and 2 are
                // read instead.
                Object from = items.get(rangeFromItemIndex).value;
                Object to = items.get(rangeToItemIndex).value;
                int fromRow = rangeFromItemIndex;
                int toRow = rangeToItemIndex;
                if (from == null || to == null) {
                    fromRow = localizedFromIndex;
                    toRow = localizedToIndex;
                    from = items.get(localizedFromIndex).value;
                    to = items.get(localizedToIndex).value;
                }
                // Running-time rows carry a display label in valueString, while other rows show
                // their raw value. The check reads the same rows the values came from.
                summary = ((TextUtils.isEmpty(items.get(fromRow).valueString)) ? String.valueOf(from) : items.get(fromRow).valueString) + " - " +
                        ((TextUtils.isEmpty(items.get(toRow).valueString)) ? String.valueOf(to) : items.get(toRow).valueString);
                // The lower bound is always added before the upper one, so the list holds exactly
                // two entries in from-to order.
                selectedValues.add(from);
                selectedValues.add(to);
            }
        } else if (propertyValueType == FilterManager.FilterKind.TEXT) {
            // The field is found through the activity's view tree. Empty text commits Any with no
            // values; otherwise the text serves as both the summary and the single value.
            EditText editText = (EditText) getActivity().findViewById(R.id.edit_text_property);
            summary = editText.getText().toString();
            if (TextUtils.isEmpty(summary)) {
                summary = getString(R.string.any);
            } else {
                selectedValues.add(summary);
            }
        }
        // Prepare result bundle
        resultBundle = new Bundle();
        // The property is stored as its enum ordinal, the same encoding onCreate decodes from its
        // own arguments. The bundle is in place for getExtraArgs before the activity is asked to
        // pop this screen.
        resultBundle.putInt("property_type", propertyType.ordinal());
        resultBundle.putSerializable("property_value", selectedValues);
        resultBundle.putString("property_value_string", summary);
        ((MainBaseActivity) getActivity()).popBackIfNotCollection(this);
    }

    /**
     * Builds the row list in a fixed order: a leading space, then Any and a spacer for the kinds
     * that have them, then the kind's value rows, then a spacer and Not specified for the
     * WITH_NOTSPECIFIED kinds, and finally a closing space. As a side effect it sets anyItem and
     * notSpecifiedItem. commitSelection and the adapter address rows by position, so changing this
     * order or the conditional spacers shifts what the index constants point at.
     */
    private ArrayList<FilterItem> buildItems() {
        ArrayList<FilterItem> items = new ArrayList<>();
        items.clear();
        FilterItem spaceItem;
        FilterItem item;
        // Kept so that the spacer after Any can be removed again when no value rows end up in the
        // list.
        FilterItem anySpace = null;
        // Set once a value row is added. It chooses between the closing NO_BORDER_SPACE and
        // BOTTOM_SPACE.
        boolean hadContent = false;
        // Space
        spaceItem = new FilterItem();
        spaceItem.itemType = ItemType.SPACE;
        items.add(spaceItem);
        // Any value
        if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE) {
            // ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED is absent from the kinds above, so that
            // kind gets no Any row and anyItem stays null for it.
            anyItem = new FilterItem();
            anyItem.itemType = ItemType.ANY_VALUE;
            // Any starts selected only when there are no current values and the current summary is
            // non-null and differs from the Not specified label. For example, null values with a
            // summary of "Any" select it, while a null summary leaves it unselected.
            anyItem.selected = ((currentValues == null || currentValues.size() == 0) && currentValueString != null && !currentValueString.equals(getString(R.string.notspecified))) ? true : false;
            anyItem.label = getString(R.string.any);
            anyItem.value = "";
            items.add(anyItem);
            // The spacer follows Any only when value rows can follow, or in every case for
            // ANY_AND_INT_RANGE_WITH_NOTSPECIFIED.
            if (localizedValues.size() > 0 || propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
                anySpace = new FilterItem();
                anySpace.itemType = ItemType.SPACE;
                items.add(anySpace);
            }
        }
        // Default value list
        if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT) {
            for (int i = 0; i < localizedValues.size(); i++) {
                item = new FilterItem();
                item.itemType = ItemType.VALUE;
                item.label = localizedValues.get(i).getKey();
                item.value = localizedValues.get(i).getValue();
                // A row is preselected when the current values contain its value, compared with
                // equals. A null current list selects nothing.
                item.selected = (currentValues == null) ? false : currentValues.contains(localizedValues.get(i).getValue());
                items.add(item);
                if (i == localizedValues.size() - 1) {
                    item.isLastInGroup = true;
                }
                hadContent = true;
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
            for (int i = 0; i < localizedValues.size(); i++) {
                // With Any selected, every localized entry gets a row set to the current date and
                // time, and no row is flagged as last in group. Otherwise, entries whose time is
                // zero get no row at all.
                if (anyItem.selected) {
                    item = new FilterItem();
                    item.itemType = ItemType.DATE_VALUE;
                    item.label = localizedValues.get(i).getKey();
                    item.value = new Date();
                    items.add(item);
                } else {
                    // Check if date should be used or skipped
                    Date date = (Date) localizedValues.get(i).getValue();
                    if (date.getTime() == 0) {
                        // Skip unset dates
                        continue;
                    }
                    // Check for updated date
                    if (currentValues != null && currentValues.size() > i) {
                        // Current values are matched to localized entries by position, so the i-th
                        // current value replaces the i-th default date even when an earlier entry
                        // was skipped.
                        date = (Date) currentValues.get(i);
                    }
                    item = new FilterItem();
                    item.itemType = ItemType.DATE_VALUE;
                    item.label = localizedValues.get(i).getKey();
                    item.value = date;
                    items.add(item);
                    // The last-in-group flag is set only when the final localized entry is kept;
                    // if that entry was skipped, no row gets the full border.
                    if (i == localizedValues.size() - 1) {
                        item.isLastInGroup = true;
                    }
                }
                hadContent = true;
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
            for (int i = 0; i < localizedValues.size(); i++) {
                item = new FilterItem();
                item.itemType = ItemType.NUMBER_VALUE;
                item.label = localizedValues.get(i).getKey();
                item.value = localizedValues.get(i).getValue();
                items.add(item);
                if (i == localizedValues.size() - 1) {
                    item.isLastInGroup = true;
                }
                hadContent = true;
            }
        } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            if (localizedValues != null && localizedValues.size() != 0) {
                // From and To come from the first and last current values when there are any, and
                // otherwise from the first and last localized entries. The strings follow the same
                // choice, using localized keys only in the default case. For example, current
                // values [100, 120] give From 100 and To 120, with the numbers' text as the
                // strings.
                Object from = (currentValues != null && currentValues.size() != 0) ? currentValues.get(0) : localizedValues.get(0).getValue();
                Object to = (currentValues != null && currentValues.size() != 0) ? currentValues.get(currentValues.size() - 1) : localizedValues.get(localizedValues.size() - 1).getValue();
                String fromString = (currentValues != null && currentValues.size() != 0) ? String.valueOf(currentValues.get(0)) : localizedValues.get(0).getKey();
                String toString = (currentValues != null && currentValues.size() != 0) ? String.valueOf(currentValues.get(currentValues.size() - 1)) : localizedValues.get(localizedValues.size() - 1).getKey();
                item = new FilterItem();
                item.itemType = ItemType.NUMBER_VALUE;
                item.label = getString(R.string.from);
                item.value = from;
                // valueString is set only for RUNNING_TIME, so other properties display and
                // compare their raw values.
                if (propertyType == FilterManager.FilterKey.RUNNING_TIME) {
                    item.valueString = fromString;
                }
                items.add(item);
                item = new FilterItem();
                item.itemType = ItemType.NUMBER_VALUE;
                item.label = getString(R.string.to);
                item.value = to;
                if (propertyType == FilterManager.FilterKey.RUNNING_TIME) {
                    item.valueString = toString;
                }
                items.add(item);
                hadContent = true;
            }
        }
        // Space
        if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED ||
                propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
            // The spacer before Not specified is left out when there are no localized values.
            if (localizedValues.size() > 0) {
                spaceItem = new FilterItem();
                spaceItem.itemType = ItemType.SPACE;
                items.add(spaceItem);
            }
            notSpecifiedItem = new FilterItem();
            notSpecifiedItem.itemType = ItemType.NOTSPECIFIED_VALUE;
            // Selected when the incoming summary equals the Not specified label; a null summary
            // compares as false.
            notSpecifiedItem.selected = getString(R.string.notspecified).equals(currentValueString);
            notSpecifiedItem.label = getString(R.string.notspecified);
            notSpecifiedItem.value = "";
            items.add(notSpecifiedItem);
        }
        // Space
        if (hadContent) {
            // With value rows present, the list ends with a borderless space. Otherwise the spacer
            // after Any is dropped so that no empty gap follows it, and the list ends with
            // BOTTOM_SPACE.
            spaceItem = new FilterItem();
            spaceItem.itemType = ItemType.NO_BORDER_SPACE;
            items.add(spaceItem);
        } else {
            // Remove the space after "any" as no value items were added
            if (anySpace != null) {
                items.remove(anySpace);
            }
            spaceItem = new FilterItem();
            spaceItem.itemType = ItemType.BOTTOM_SPACE;
            items.add(spaceItem);
        }
        return items;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // TEXT shows only the edit field and never builds rows, so items, anyItem and
        // notSpecifiedItem keep their defaults for that kind.
        if (propertyValueType == FilterManager.FilterKind.TEXT) {
            // Manage UI
            ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
            listView.setVisibility(View.GONE);
            EditText editText = (EditText) getActivity().findViewById(R.id.edit_text_property);
            editText.setVisibility(View.VISIBLE);
            if (propertyType == FilterManager.FilterKey.NOTES) {
                editText.setHint(R.string.notes);
            } else if (propertyType == FilterManager.FilterKey.TAGS) {
                editText.setHint(R.string.tags);
            }
        } else {
            // The adapter receives this same list object, so taps handled there change the rows
            // that commitSelection reads.
            items = buildItems();
            final ValueAdapter adapter = new ValueAdapter(items);
            getListView().setAdapter(adapter);
        }
    }

    /**
     * These defaults are replaced in onCreate. currentValues, currentValueString and
     * localizedValues become null when their arguments are absent, because getSerializable returns
     * null for a missing key.
     */
    private ArrayList<Object> currentValues = new ArrayList<>();
    private String currentValueString = "";
    private FilterManager.FilterKey propertyType = FilterManager.FilterKey.UNDEFINED;
    private FilterManager.FilterKind propertyValueType = FilterManager.FilterKind.UNDEFINED;
    /**
     * An ordered table of display labels and values. buildItems and the pickers read it by
     * position. collectValuesUpTo stops at the first value above its limit, so it treats the table
     * as ascending.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> localizedValues = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The stored value list and summary describe the current filter; buildItems uses them to
        // preselect rows.
        currentValues = (ArrayList<Object>) getArguments().getSerializable("property_current_value");

        currentValueString = (String) getArguments().getSerializable("property_current_valuestring");
        // Ordinals index values() directly, so an ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException. A missing property_type falls back to UNDEFINED and a
        // missing kind to ANY_AND_SINGLE_SELECT.
        propertyType = FilterManager.FilterKey.values()[getArguments().getInt("property_type", FilterManager.FilterKey.UNDEFINED.ordinal())];
        propertyValueType = FilterManager.FilterKind.values()[getArguments().getInt("property_value_type", FilterManager.FilterKind.ANY_AND_SINGLE_SELECT.ordinal())];
        localizedValues = (ArrayList<AbstractMap.SimpleEntry<String, Object>>) getArguments().getSerializable("property_localized_values");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time, so the Done action is the only item. It is
        // hidden for single select because a tap there commits at once.
        menu.clear();
        menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.done))
                .setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new DoneClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT) {
            menu.findItem(R.id.action_bar_btn_done).setVisible(false);
        }
    }

    /**
     * Done commits whatever the rows currently hold; returning true marks the click as consumed.
     */
    private class DoneClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            commitSelection();
            return true;
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.COLLECTION_LIST_FILTER_PROPERTY_VALUE;
    }

    /**
     * Stays null until commitSelection runs, so getExtraArgs returns null if the screen closes
     * without Done or a single-select tap.
     */
    private Bundle resultBundle = null;

    @Override
    public Bundle getExtraArgs() {
        return resultBundle;
    }

    @Override
    public int getTitleResId() {
        return titleResId;
    }

    /**
     * One list row. value holds "" for Any and Not specified, the localized value for plain rows,
     * a Date for date rows and a number for number rows, and null for spaces.
     */
    private class FilterItem {
        public FilterManager.FilterKey propertyType = FilterManager.FilterKey.UNDEFINED;
        public PropertyFilterFragment.ItemType itemType = PropertyFilterFragment.ItemType.UNDEFINED;
        /**
         * Makes the row draw the full-width bottom border instead of the short one.
         */
        public boolean isLastInGroup = false;
        public Object value = null;
        /**
         * When non-empty, this replaces the value's text in number rows and in the values-range
         * summary.
         */
        public String valueString = null;
        public String label = "";
        public boolean selected = false;
    }

    /**
     * Shared by buildItems, commitSelection and the adapter. Each stays null for kinds that build
     * no such row.
     */
    private FilterItem anyItem = null;
    private FilterItem notSpecifiedItem = null;

    /**
     * getView dispatches on these to pick a bind method; an UNDEFINED row matches none and leaves
     * the recycled view as it was.
     */
    private enum ItemType {UNDEFINED, SPACE, ANY_VALUE, NOTSPECIFIED_VALUE, VALUE, DATE_VALUE, NUMBER_VALUE, BOTTOM_SPACE, NO_BORDER_SPACE}

    /**
     * Binds the shared row list and handles taps. Each tap handler edits FilterItem state and then
     * calls notifyDataSetChanged so that getView rebinds the rows.
     */
    private class ValueAdapter extends BaseAdapter {

        private ArrayList<FilterItem> items = new ArrayList<>();

        public ValueAdapter(ArrayList<FilterItem> items) {
            this.items = items;
        }

        /**
         * Handles taps on the Any row. For multi-select and range kinds, every row, including Any
         * and Not specified, is cleared before the tapped row is set. Range rows keep their
         * values; only their selection flags change.
         */
        private void selectItem(final FilterItem item) {
            if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                // Multi-select or ranges
                for (FilterItem i : items) {
                    if (i.itemType == ItemType.ANY_VALUE && i.itemType == ItemType.NOTSPECIFIED_VALUE) {
                        continue;
                    }
                    i.selected = false;
                }
                item.selected = true;
            } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT) {
                // Single select
                for (FilterItem i : items) {
                    // In single select, only Any rows are skipped while clearing, so the tapped
                    // Any row ends up as the one selection.
                    if (i.itemType == ItemType.ANY_VALUE) {
                        continue;
                    }
                    i.selected = false;
                }
                item.selected = true;
                // We commit the selection here directly to mimic a single select instead of the item requiring 'done'
                commitSelection();
            }
            notifyDataSetChanged();
        }

        /**
         * Maps a picker label back to its int value by scanning the localized table. The first
         * matching key wins, and an unknown label yields 0.
         */
        private int valueOfKey(String key) {
            for (AbstractMap.SimpleEntry<String, Object> value : localizedValues) {
                if (key.equals(value.getKey())) {
                    return (int) value.getValue();
                }
            }
            return 0;
        }

        /**
         * Builds the labels that a values-range picker offers for the tapped From or To row, so
         * the two bounds cannot cross. Rows 1 and 2 are assumed unless the tapped row sits at 3 or
         * 4. For From, entries are taken in order until one exceeds To's value. For To, entries
         * are skipped until one equals From's value, and all later ones are kept. Example: years
         * 1990 to 2020 with From 2000 and To 2010 give 1990 to 2010 for From and 2000 to 2020 for
         * To. Any other row yields an empty list.
         */
        private ArrayList<String> collectValuesUpTo(FilterItem stopAtItem) {
            int fromIndex = 1;
            int toIndex = 2;
            if (items.get(rangeFromItemIndex).equals(stopAtItem) || items.get(rangeToItemIndex).equals(stopAtItem)) {
                // Based on range
                fromIndex = rangeFromItemIndex;
                toIndex = rangeToItemIndex;
            }
            if (items.get(fromIndex).equals(stopAtItem)) {
                Object max = items.get(toIndex).value;
                // The comparison type follows the bound's class. Long bounds, such as those parsed
                // for budget and revenue, compare as long; all others are cast to int.
                boolean isLong = max instanceof Long ? true : false;
                ArrayList<String> values = new ArrayList<>();
                for (AbstractMap.SimpleEntry<String, Object> value : localizedValues) {
                    if (isLong ? (long) value.getValue() > (Long) max : (int) value.getValue() > (int) max) {
                        break;
                    }
                    values.add(value.getKey());
                }
                return values;
            } else if (items.get(toIndex).equals(stopAtItem)) {
                // Values starting at the current start value
                Object min = items.get(fromIndex).value;
                boolean isLong = min instanceof Long ? true : false;
                boolean started = false;
                ArrayList<String> values = new ArrayList<>();
                String lastValue = "";
                for (AbstractMap.SimpleEntry<String, Object> value : localizedValues) {
                    lastValue = value.getKey();
                    if (!started) {
                        if (isLong) {
                            if (value.getValue() == null || !((Long) value.getValue()).equals(min)) {
                                continue;
                            }
                        } else {
                            if (value.getValue() == null || !((Integer) value.getValue()).equals(min)) {
                                continue;
                            }
                        }
                        started = true;
                    }
                    values.add(value.getKey());
                }
                // If no entry equals the From value, the picker still gets one label: the key of
                // the last entry.
                if (values.size() == 0) {
                    values.add(lastValue);
                }
                return values;
            }
            return new ArrayList<>();
        }

        /**
         * Handles taps on value, date and number rows according to the kind. Date and number kinds
         * open a dialog whose callback updates the row later; the notifyDataSetChanged at the end
         * runs at once, before the user answers.
         */
        private void onItemClicked(final FilterItem item) {
            if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
                // Multi-select
                item.selected = !item.selected;
                // After the toggle, Any is cleared while any other row is selected and set again
                // once none is. For example, unticking the only ticked value ticks Any back.
                boolean deselectAny = false;
                for (FilterItem i : items) {
                    if (i.itemType != ItemType.ANY_VALUE && i.selected) {
                        deselectAny = true;
                        break;
                    }
                }
                if (deselectAny) {
                    if (anyItem != null) {
                        anyItem.selected = false;
                    }
                    // If selection includes any item the not specified is auto deselected
                    if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED) {
                        // buildItems always creates notSpecifiedItem for this kind, so it is used
                        // without a null check.
                        notSpecifiedItem.selected = false;
                    }
                } else {
                    if (anyItem != null) {
                        anyItem.selected = true;
                    }
                }
            } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_SINGLE_SELECT) {
                // Single select
                for (FilterItem i : items) {
                    // Every other row, Any included, is cleared, unlike the Any-row path in
                    // selectItem.
                    if (i.equals(item)) {
                        continue;
                    }
                    i.selected = false;
                }
                item.selected = true;
                // We commit the selection here directly to mimic a single select instead of the item requiring 'done'
                commitSelection();
            } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
                // Date range
                Date date = (Date) item.value;
                // The dialog is seeded from the row's Date through the legacy getters. getYear
                // counts from 1900 and getMonth from 0, which matches the dialog's zero-based
                // month.
                DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The calendar is set to local midnight of the picked day. A new Date
                        // replaces the row's value instead of the old object being changed.
                        GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                        Date newDate = calendar.getTime();
                        item.value = newDate;
                        item.selected = true;
                        if (anyItem != null) {
                            anyItem.selected = false;
                        }
                        if (propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED) {
                            notSpecifiedItem.selected = false;
                        }
                        notifyDataSetChanged();
                    }
                },
                        date.getYear() + 1900,
                        date.getMonth(),
                        date.getDate());
                // Only rows 3 and 4 get a title; a date row at any other position opens untitled.
                if (items.get(rangeFromItemIndex).equals(item)) {
                    dateDialog.setTitle(R.string.start_date);
                } else if (items.get(rangeToItemIndex).equals(item)) {
                    dateDialog.setTitle(R.string.end_date);
                }
                dateDialog.show();
            } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
                // Int range
                int min = (int) localizedValues.get(0).getValue();
                int max = (int) localizedValues.get(localizedValues.size() - 1).getValue();
                if (items.get(rangeFromItemIndex).equals(item)) {
                    max = (int) items.get(rangeToItemIndex).value;
                } else if (items.get(rangeToItemIndex).equals(item)) {
                    min = (int) items.get(rangeFromItemIndex).value;
                }
                int value = (int) item.value;
                final NumberPicker picker = new NumberPicker(getActivity());
                picker.setMinValue(min);
                picker.setMaxValue(max);
                picker.setValue(value);
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // For ratings, the listener moves each change to one step from the old
                        // value; for running time, to ten steps. For example, a scroll from 90 to
                        // 97 is set to 100. Other properties keep the picker's own value.
                        if (propertyType == FilterManager.FilterKey.RATING || propertyType == FilterManager.FilterKey.PERSONAL_RATING) {
                            // Step by 1
                            picker.setValue((newVal < oldVal) ? oldVal - 1 : oldVal + 1);
                        } else if (propertyType == FilterManager.FilterKey.RUNNING_TIME) {
                            // Step by 10
                            picker.setValue((newVal < oldVal) ? oldVal - 10 : oldVal + 10);
                        }
                    }
                });
                new AlertDialog.Builder(getActivity())
                        .setView(picker)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK writes the picked number back and marks the row as chosen.
                                // anyItem is used without a null check because both int-range
                                // kinds always build it.
                                item.value = picker.getValue();
                                item.selected = true;
                                anyItem.selected = false;
                                if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED) {
                                    notSpecifiedItem.selected = false;
                                }
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                // Int value range
                String currentValue = (TextUtils.isEmpty(item.valueString)) ? String.valueOf(item.value) : item.valueString;
                // The picker shows labels rather than numbers, so the row's current text, taken
                // from valueString when set, is looked up in the label list to position the
                // picker.
                ArrayList<String> values = collectValuesUpTo(item);
                final String[] labels = values.toArray(new String[values.size()]);
                final NumberPicker picker = new NumberPicker(getActivity());
                picker.setMinValue(0);
                // An empty label list keeps the maximum at 0 instead of -1.
                picker.setMaxValue((values.size() == 0) ? values.size() : values.size() - 1);
                picker.setDisplayedValues(labels);
                picker.setValue(values.indexOf(currentValue));
                new AlertDialog.Builder(getActivity())
                        .setView(picker)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The picked label is turned back into a value according to the
                                // property: budget and revenue parse it as a long, year parses it
                                // as an int, and running time looks it up with valueOfKey while
                                // keeping the label for display. For any other property, OK
                                // changes nothing.
                                if (propertyType == FilterManager.FilterKey.BUDGET || propertyType == FilterManager.FilterKey.REVENUE) {
                                    int index = picker.getValue();
                                    // Long.parseLong throws NumberFormatException on text that is
                                    // not an integer, so for these properties the labels must be
                                    // plain numbers.
                                    item.value = Long.parseLong(labels[index]);
                                    item.selected = true;
                                    if (anyItem != null) {
                                        anyItem.selected = false;
                                    }
                                    if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                                        notSpecifiedItem.selected = false;
                                    }
                                    notifyDataSetChanged();
                                } else if (propertyType == FilterManager.FilterKey.YEAR) {
                                    int index = picker.getValue();
                                    item.value = Integer.parseInt(labels[index]);
                                    item.selected = true;
                                    if (anyItem != null) {
                                        anyItem.selected = false;
                                    }
                                    if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                                        notSpecifiedItem.selected = false;
                                    }
                                    notifyDataSetChanged();
                                } else if (propertyType == FilterManager.FilterKey.RUNNING_TIME) {
                                    int index = picker.getValue();
                                    item.value = valueOfKey(labels[index]);
                                    item.valueString = labels[index];
                                    item.selected = true;
                                    if (anyItem != null) {
                                        anyItem.selected = false;
                                    }
                                    if (propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                                        notSpecifiedItem.selected = false;
                                    }
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
            notifyDataSetChanged();
        }

        /**
         * Handles taps on the Not specified row. For the WITH_NOTSPECIFIED kinds, every row, Any
         * included, is cleared and this row is set, while range values stay untouched. For other
         * kinds the tap only refreshes the list.
         */
        private void selectNotSpecified(final FilterItem item) {
            if (propertyValueType == FilterManager.FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED ||
                    propertyValueType == FilterManager.FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED) {
                // Multi-select or custom ranges
                for (FilterItem i : items) {
                    if (i.itemType == ItemType.ANY_VALUE && i.itemType == ItemType.NOTSPECIFIED_VALUE) {
                        continue;
                    }
                    i.selected = false;
                }
                item.selected = true;
            }
            notifyDataSetChanged();
        }

        /**
         * All rows share one recycled layout, so each bind method sets the visibility of every
         * part it relies on instead of trusting the inflated defaults. Not specified shows its
         * label with a full-width border. When unselected, its checkmark is INVISIBLE, which keeps
         * the checkmark's space.
         */
        private void bindNotSpecifiedItem(View view, final FilterItem item) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.GONE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.VISIBLE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_border);
            v.setVisibility(View.VISIBLE);
            v = view.findViewById(R.id.bottom_short_border);
            v.setVisibility(View.GONE);
            // Checked icon
            if (item.selected) {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.VISIBLE);
            } else {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.INVISIBLE);
            }

            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.GONE);
            TextView valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(item.label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectNotSpecified(item);
                }
            });
        }

        /**
         * Same look as the Not specified row, but taps go through selectItem.
         */
        private void bindAnyItem(View view, final FilterItem item) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.GONE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.VISIBLE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_border);
            v.setVisibility(View.VISIBLE);
            v = view.findViewById(R.id.bottom_short_border);
            v.setVisibility(View.GONE);
            // Checked icon
            if (item.selected) {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.VISIBLE);
            } else {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.INVISIBLE);
            }
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.GONE);
            TextView valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(item.label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectItem(item);
                }
            });
        }

        /**
         * A spacer row shows only the space and a full bottom border. Its click listener is
         * removed so that a recycled view does not keep the handler of a previous row.
         */
        private void bindSpaceItem(View view) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.VISIBLE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.GONE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_border);
            v.setVisibility(View.VISIBLE);
            v = view.findViewById(R.id.bottom_short_border);
            v.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }

        /**
         * A closing space with no border, used when no value rows were built.
         */
        private void bindBottomSpace(View view) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.VISIBLE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.GONE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_border);
            v.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_short_border);
            v.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }

        /**
         * Shows the same parts as bindBottomSpace; buildItems adds it after value rows.
         */
        private void bindNoBorderSpace(View view) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.VISIBLE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.GONE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_border);
            v.setVisibility(View.GONE);
            v = view.findViewById(R.id.bottom_short_border);
            v.setVisibility(View.GONE);
            view.setOnClickListener(null);
        }

        /**
         * Plain value rows draw the short border inside a group and the full one on the last row.
         * Taps toggle or pick the row through onItemClicked.
         */
        private void bindValueItem(View view, final FilterItem item) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.GONE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.VISIBLE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            if (item.isLastInGroup) {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.VISIBLE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.GONE);
            } else {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.GONE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.VISIBLE);
            }
            // Checked icon
            if (item.selected) {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.VISIBLE);
            } else {
                v = view.findViewById(R.id.checked_icon);
                v.setVisibility(View.INVISIBLE);
            }
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.GONE);
            TextView valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(item.label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(item);
                }
            });
        }

        /**
         * Date rows hide the checkmark and show the formatted date in the summary view. item.value
         * must be a Date, or the cast fails.
         */
        private void bindDateItem(View view, final FilterItem item) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.GONE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.VISIBLE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            if (item.isLastInGroup) {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.VISIBLE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.GONE);
            } else {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.GONE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.VISIBLE);
            }
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.VISIBLE);
            View checkmark = view.findViewById(R.id.checked_icon);
            checkmark.setVisibility(View.GONE);

            TextView valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(item.label);
            valueText = (TextView) view.findViewById(R.id.summary);
            valueText.setText(formatDate((Date) item.value));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(item);
                }
            });
        }

        /**
         * Number rows show valueString when it is set, and the value's text otherwise; for
         * example, a running-time label is shown instead of the number behind it.
         */
        private void bindNumberItem(View view, final FilterItem item) {
            // Space
            View v = view.findViewById(R.id.space);
            v.setVisibility(View.GONE);
            // Content
            View c = view.findViewById(R.id.info_container);
            c.setVisibility(View.VISIBLE);
            // TextView
            View t = view.findViewById(R.id.edit_text);
            t.setVisibility(View.GONE);
            if (item.isLastInGroup) {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.VISIBLE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.GONE);
            } else {
                v = view.findViewById(R.id.bottom_border);
                v.setVisibility(View.GONE);
                v = view.findViewById(R.id.bottom_short_border);
                v.setVisibility(View.VISIBLE);
            }
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setVisibility(View.VISIBLE);
            View checkmark = view.findViewById(R.id.checked_icon);
            checkmark.setVisibility(View.GONE);
            TextView valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(item.label);
            valueText = (TextView) view.findViewById(R.id.summary);
            String value = (TextUtils.isEmpty(item.valueString)) ? String.valueOf(item.value) : item.valueString;
            valueText.setText(value);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(item);
                }
            });
        }

        /**
         * Reuses the recycled view when one is given and otherwise inflates the shared row layout
         * without a parent, then dispatches on the row type.
         */
        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            View view = recycledView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_property_value_list_item, null);
            }
            final FilterItem item = items.get(position);
            if (item.itemType == ItemType.SPACE) {
                bindSpaceItem(view);
            } else if (item.itemType == ItemType.ANY_VALUE) {
                bindAnyItem(view, item);
            } else if (item.itemType == ItemType.NOTSPECIFIED_VALUE) {
                bindNotSpecifiedItem(view, item);
            } else if (item.itemType == ItemType.VALUE) {
                bindValueItem(view, item);
            } else if (item.itemType == ItemType.NUMBER_VALUE) {
                bindNumberItem(view, item);
            } else if (item.itemType == ItemType.DATE_VALUE) {
                bindDateItem(view, item);
            } else if (item.itemType == ItemType.BOTTOM_SPACE) {
                bindBottomSpace(view);
            } else if (item.itemType == ItemType.NO_BORDER_SPACE) {
                bindNoBorderSpace(view);
            }
            return view;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids. Rows are neither added nor removed once the adapter holds
            // the list.
            return position;
        }
    }

    /**
     * The row list built in onActivityCreated and shared with the adapter. It stays empty for
     * TEXT.
     */
    private ArrayList<FilterItem> items = new ArrayList<>();

    /**
     * attachToRoot is false, so the container supplies only layout parameters and the caller
     * attaches the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.collection_filter_property, container, false);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
