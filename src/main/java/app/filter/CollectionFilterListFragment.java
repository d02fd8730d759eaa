/*
 * Shows the collection's filter list: a "no filter" row, a quick filter row, the saved filters, a
 * create row and, when parental controls are on, two rating rows. It can switch into an editing
 * mode where each saved filter row offers edit and delete. Entering edit mode or creating a filter
 * first posts a CHANGING_COLLECTION sync request carrying the Action name, and the action only
 * runs once onCollectionResult reports that sync came back unchanged. Results from the filter
 * editor and the passcode screen are picked up in onResume through the activity's pending bundle.
 * Choosing a filter sets extras to a fresh Bundle before popping back.
 */
package app.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import api.request.SyncManager;

import kotlin.Unit;
import app.core.AppSettings;
import app.core.LocalizedStrings;
import app.parental.PasscodeFragment;
import app.util.FragmentRouter;
import app.util.SimpleBaseFragment;
import app.util.ThemeUtils;
import app.util.Validator;
import tasks.startup.BackgroundTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the Validator (validate) and as a sync listener, registered only between onResume and
 * onPause.
 */
public class CollectionFilterListFragment
        extends SimpleBaseFragment
        implements Validator, SyncManager.SyncListener {
    /**
     * Each constant's name() is sent as the sync request message and turned back into an Action
     * with valueOf in onCollectionResult, so that string is what links the request to its deferred
     * action.
     */
    private enum Action {
        EDIT_FILTERS,
        CREATE_FILTER,
    }

    /**
     * Saved into the instance state under "mCurrentMode" and restored in onCreate, so a rebuilt
     * fragment comes back in the same mode before buildItems runs.
     */
    private enum Mode{
        NORMAL,
        EDITING,
    }

    /**
     * One row kind per list entry; getView picks a bind method by this value, and UNDEFINED, the
     * default, matches no branch, so its row is returned unbound.
     */
    private enum ItemType {
        UNDEFINED,
        SPACE,
        PARENTAL_CONTROLS_MOVIES,
        PARENTAL_CONTROLS_TV_SERIES,
        NO_FILTERS,
        QUICK_FILTER,
        CREATE_FILTER,
        FILTER,
        BOTTOM_SPACE,
    }
    /**
     * A single list row: its kind plus, only for FILTER rows, the saved filter it shows.
     */
    private static class FilterListItem {
        public ItemType type = ItemType.UNDEFINED;
        FilterManager.Filter filter = null;
    }

    /**
     * The same ArrayList object is handed to the adapter, so removing an entry here and calling
     * notifyDataSetChanged updates the list without building a new adapter.
     */
    private ArrayList<FilterListItem> items = new ArrayList<FilterListItem>();
    /**
     * Replaced with a new adapter whenever the mode changes, because buildItems returns a
     * different row set per mode.
     */
    private FilterListAdapter adapter = null;
    /**
     * Captured in onPrepareOptionsMenu; it stays null until then, and updateActionBar does nothing
     * while it is null.
     */
    private Menu menu = null;
    private Mode mode = Mode.NORMAL;
    /**
     * Stays null until the user picks something. Each place that pops back or changes a filter or
     * parental setting sets a fresh Bundle, which getExtraArgs then returns.
     */
    private Bundle extras = null;

    /**
     * Does not act right away: it starts a collection sync whose message is the action name, and
     * handleAction runs later from onCollectionResult only if that sync reports no change.
     */
    private void postCollectionAction(Action action) {
        SyncManager.SyncRequest request = new SyncManager.SyncRequest(SyncManager.SyncTrigger.CHANGING_COLLECTION);
        request.setMessage(action.name());
        SyncManager.INSTANCE.startCollectionSync(request);
    }

    private void openCreateFilter() {
        Bundle bundle = new Bundle();
        // The editor gets the FilterMode ordinal, not the enum, so reordering
        // CollectionFilterFragment.FilterMode constants changes what this int means.
        bundle.putInt("mode", CollectionFilterFragment.FilterMode.FILTER.ordinal());

        ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER, bundle);
    }

    /**
     * Runs on the UI thread from onCollectionResult, after the sync check that
     * postCollectionAction started.
     */
    private void handleAction(Action action) {
        switch(action) {
            case EDIT_FILTERS:
                enterEditMode();
                break;
            case CREATE_FILTER:
                openCreateFilter();
                break;
        }
    }

    /**
     * Mirrors enterEditMode: set the mode first, because both updateActionBar and buildItems read
     * it.
     */
    private void resetToNormalMode() {
        mode = Mode.NORMAL;
        updateActionBar();
        items = buildItems();
        adapter = new FilterListAdapter(items);
        getListView().setAdapter(adapter);
    }

    /**
     * Refuses while a sync is already busy, since the edit action depends on the result of a sync
     * it starts itself.
     */
    private void requestEditFilters() {
        if (SyncManager.INSTANCE.isBusy())
            ((MainBaseActivity)getActivity()).showInfoDialog(getString(R.string.cant_do_this_while_synhronizing));
        else
            postCollectionAction(Action.EDIT_FILTERS);
    }

    private void openEditFilter(FilterManager.Filter filter) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", CollectionFilterFragment.FilterMode.EDIT.ordinal());
        // The filter's key goes in as "FilterUuid" so the editor can find the filter to edit.
        bundle.putString("FilterUuid", filter.key);

        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER, bundle);
    }

    /**
     * The order matters: mode must be EDITING before buildItems, or the normal row set would be
     * built.
     */
    private void enterEditMode() {
        mode = Mode.EDITING;
        updateActionBar();
        items = buildItems();
        adapter = new FilterListAdapter(items);
        getListView().setAdapter(adapter);
    }

    /**
     * In normal mode this consumes and discards the result the filter editor left behind, then
     * leaves this screen. In edit mode it consumes that result and clears the current filter and
     * the favorites filter instead, and stays on this screen.
     */
    private void handleFilterResult() {
        if (mode == Mode.NORMAL)
        {
            MainBaseActivity activity = ((MainBaseActivity)getActivity());
            // Only a pending result from the filter editor screen is handled here; a passcode
            // result is left for handleParentalPasscodeResult, which onResume calls next.
            if (activity.hasPendingFragment(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER))
            {
                activity.takePendingBundle();

                // A fresh extras bundle is set before popping back, as in every other path that
                // leaves this screen after a choice.
                this.extras = new Bundle();
                activity.popBackIfNotCollection(this);
            }
        }
        else
        {
            MainBaseActivity activity = ((MainBaseActivity)getActivity());
            if (activity.hasPendingFragment(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER))
            {
                activity.takePendingBundle();

                // In edit mode the result also resets the current filter and turns off the
                // collection favorites filter.
                FilterManager.getInstance().resetCurrentFilter();
                AppSettings.getInstance().setCollectionFavoritesFilterActive(false);
            }
        }
    }

    /**
     * Handles what the passcode screen left for this fragment. A successful check with one of the
     * two deactivation tags turns that rating filter off and redraws the rows.
     */
    private void handleParentalPasscodeResult() {

        MainBaseActivity activity = ((MainBaseActivity)getActivity());
        if (activity.hasPendingFragment(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE))
        {
            Bundle bundle = activity.takePendingBundle();

            // A missing Success key reads as false, so an absent result is treated as a failed
            // check and changes nothing.
            boolean success = bundle.getBoolean(PasscodeFragment.ResultKey.Success.name(), false);
            String tag = bundle.getString(PasscodeFragment.ResultKey.Tag.name(), null);

            // The tag tells which row asked for the passcode: the movies row sends the movies tag,
            // the TV series row the TV series tag.
            if (success) {
                if (tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_MOVIES_RATING_FILTER")){
                    // Turns the movies rating row to deactivated; bindParentalMovies reads the
                    // same flag back through isLandscapeAllowed.
                    AppSettings.getInstance().setAllowLandscape(false);
                    extras = new Bundle();
                    adapter.notifyDataSetChanged();

                } else if (tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_TV_SERIES_RATING_FILTER")){
                    // Turns the TV series rating row to deactivated; bindParentalSeries reads the
                    // same flag back through isPortraitAllowed.
                    AppSettings.getInstance().setAllowPortrait(false);
                    extras = new Bundle();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the row list for the current mode. Edit mode gives SPACE, the saved filters,
     * BOTTOM_SPACE. Normal mode gives SPACE, then the two parental rows and a SPACE if parental
     * controls are on, then NO_FILTERS, QUICK_FILTER, SPACE, the saved filters, CREATE_FILTER and
     * BOTTOM_SPACE. For example, with parental controls off and one unmodified filter, normal mode
     * yields 7 rows.
     */
    private ArrayList<FilterListItem> buildItems() {
        ArrayList<FilterListItem> newItems = new ArrayList<FilterListItem>();

        if (mode == Mode.EDITING) {

            FilterListItem space = new FilterListItem();
            space.type = ItemType.SPACE;
            newItems.add(space);

            ArrayList<FilterManager.Filter> filters = FilterManager.getInstance().getFilters();
            for (FilterManager.Filter filter : filters) {

                // Filters flagged modified are left out; confirmDeleteFilter sets that flag, which
                // is how a deleted filter stays out of later rebuilds.
                if (filter.modified)
                    continue;

                FilterListItem item = new FilterListItem();
                item.type = ItemType.FILTER;
                item.filter = filter;
                newItems.add(item);
            }

            FilterListItem bottomSpace = new FilterListItem();
            bottomSpace.type = ItemType.BOTTOM_SPACE;
            newItems.add(bottomSpace);
        }
        else {

            FilterListItem space = new FilterListItem();
            space.type = ItemType.SPACE;
            newItems.add(space);

            // Parental controls
            if (AppSettings.getInstance().isParentalControlsEnabled()) {
                // The two rating rows appear only when parental controls are enabled at build
                // time; toggling that setting needs a rebuild to show or hide them.
                FilterListItem parentalControlsMovies = new FilterListItem();
                parentalControlsMovies.type = ItemType.PARENTAL_CONTROLS_MOVIES;
                newItems.add(parentalControlsMovies);

                FilterListItem parentalControlsTv = new FilterListItem();
                parentalControlsTv.type = ItemType.PARENTAL_CONTROLS_TV_SERIES;
                newItems.add(parentalControlsTv);

                FilterListItem space1 = new FilterListItem();
                space1.type = ItemType.SPACE;
                newItems.add(space1);
            }

            FilterListItem noFilters = new FilterListItem();
            noFilters.type = ItemType.NO_FILTERS;
            newItems.add(noFilters);

            FilterListItem quickFilter = new FilterListItem();
            quickFilter.type = ItemType.QUICK_FILTER;
            newItems.add(quickFilter);

            FilterListItem space1 = new FilterListItem();
            space1.type = ItemType.SPACE;
            newItems.add(space1);

            // Same skip-modified loop as in edit mode, so both modes list the same filters in
            // FilterManager order.
            ArrayList<FilterManager.Filter> filters = FilterManager.getInstance().getFilters();
            for (FilterManager.Filter filter : filters) {

                if (filter.modified)
                    continue;

                FilterListItem item = new FilterListItem();
                item.type = ItemType.FILTER;
                item.filter = filter;
                newItems.add(item);
            }

            FilterListItem createFilter = new FilterListItem();
            createFilter.type = ItemType.CREATE_FILTER;
            newItems.add(createFilter);

            FilterListItem bottomSpace = new FilterListItem();
            bottomSpace.type = ItemType.BOTTOM_SPACE;
            newItems.add(bottomSpace);
        }

        return newItems;
    }

    /**
     * After the user confirms, the row is removed from the live list and the filter is flagged
     * modified, the current filter is reset and the filters are saved. A BackgroundTask is then
     * started on the thread pool, and the adapter is refreshed.
     */
    private void confirmDeleteFilter(final FilterListItem item) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.delete_title))
                .setMessage(item.filter.getDisplayTitle() + "?")
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removing from the shared list updates the adapter in place; buildItems
                        // would also drop this filter later because it is flagged modified.
                        items.remove(item);

                        FilterManager.getInstance().markFilterModified(item.filter);
                        FilterManager.getInstance().resetCurrentFilter();
                        FilterManager.getInstance().saveFilters();

                        // Runs on AsyncTask's thread pool, so it runs alongside the UI rather than
                        // blocking this click.
                        new BackgroundTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Unit[0]);

                        // A fresh extras bundle is set here as well, even though this path stays
                        // on the screen.
                        extras = new Bundle();

                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }

    /**
     * Shown instead of applying a filter whose isDefault() is true.
     */
    private void showEmptyFilterWarning() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_message_empty_watched_filter_predicate_warning)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Binds every row kind onto the same recycled layout, collection_filter_list_item. Each bind
     * method sets the visibility of the shared subviews it uses, so a recycled view does not keep
     * the look of a different row kind.
     */
    private class FilterListAdapter extends BaseAdapter {

        /**
         * Holds the fragment's items list by reference, not a copy; see the items field.
         */
        private ArrayList<FilterListItem> items;

        FilterListAdapter(ArrayList<FilterListItem> items) {
            this.items = items;
        }

        private void onDeleteClicked(FilterListItem item, View v) {
            confirmDeleteFilter(item);
        }

        private void onEditClicked(FilterListItem item, View v) {
            openEditFilter(item.filter);
        }

        /**
         * A default filter only shows a warning. Otherwise a click on the filter that is already
         * current clears it, and a click on any other filter makes it current. In both cases the
         * filters are saved and the screen pops back.
         */
        private void onFilterClicked(FilterListItem item, View v) {
            if (item.filter.isDefault()) {
                showEmptyFilterWarning();
            }
            else {
                // Equality with the current filter decides whether this click turns the filter off
                // or on.
                if (FilterManager.getInstance().getCurrentFilter().equals(item.filter))  {
                    FilterManager.getInstance().resetCurrentFilter();
                    FilterManager.getInstance().saveFilters();
                }
                else {
                    FilterManager.getInstance().setCurrentFilter(item.filter);
                    FilterManager.getInstance().saveFilters();
                }

                // Set before popping back so getExtraArgs has a bundle when the screen is left.
                extras = new Bundle();

                ((MainBaseActivity)getActivity()).popBackIfNotCollection(CollectionFilterListFragment.this);
            }
        }

        /**
         * Spacer with a full bottom border; click handlers are cleared so a recycled row that had
         * one does not stay clickable.
         */
        private void bindSpace(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }

        /**
         * Same as bindSpace but without the bottom border, closing off the end of the list.
         */
        private void bindBottomSpace(View view) {
            view.findViewById(R.id.space).setVisibility(View.VISIBLE);
            view.findViewById(R.id.info_container).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }

        /**
         * The create row runs the same busy check as the Edit menu and goes through the deferred
         * sync action, not straight to the editor.
         */
        private void bindCreateFilter(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
            ((TextView) view.findViewById(R.id.title)).setText(R.string.create_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SyncManager.INSTANCE.isBusy())
                        ((MainBaseActivity)getActivity()).showInfoDialog(getString(R.string.cant_do_this_while_synhronizing));
                    else
                        postCollectionAction(Action.CREATE_FILTER);
                }
            });

            view.setOnLongClickListener(null);
        }

        /**
         * Checked and blue when the current filter is in QUICK_FILTER mode, otherwise it shows a
         * disclosure arrow.
         */
        private void bindQuickFilter(View view, FilterManager.Filter currentFilter) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            if (currentFilter.getMode() == FilterManager.FilterMode.QUICK_FILTER) {

                ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            }
            else {
                ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
                view.findViewById(R.id.disclosure_icon).setVisibility(View.VISIBLE);
            }

            ((TextView) view.findViewById(R.id.title)).setText(R.string.quick_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The quick filter is reset each time before the editor opens, so the editor
                    // starts from a reset quick filter on every visit.
                    FilterManager.getInstance().resetQuickFilter();

                    Bundle bundle = new Bundle();
                    // Opens the same editor screen as create and edit, told apart only by this
                    // mode ordinal.
                    bundle.putInt("mode", CollectionFilterFragment.FilterMode.QUICK_FILTER.ordinal());

                    ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER, bundle);
                }
            });

            view.setOnLongClickListener(null);
        }

        /**
         * Checked and blue when the current filter is in NO_FILTER mode; it never shows a
         * disclosure arrow.
         */
        private void bindNoFilters(View view, FilterManager.Filter currentFilter) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);

            if (currentFilter.getMode() == FilterManager.FilterMode.NO_FILTER) {

                ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.title)).setText(R.string.no_filter);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clearing the filter also turns off the favorites filter before leaving, so
                    // both reset together.
                    FilterManager.getInstance().resetCurrentFilter();
                    FilterManager.getInstance().saveFilters();

                    AppSettings.getInstance().setCollectionFavoritesFilterActive(false);

                    extras = new Bundle();

                    ((MainBaseActivity)getActivity()).popBackIfNotCollection(CollectionFilterListFragment.this);
                }
            });

            view.setOnLongClickListener(null);
        }

        /**
         * The value text shows the chosen rating label while the flag read by isLandscapeAllowed
         * is on, and "deactivated" otherwise.
         */
        private void bindParentalMovies(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
            ((TextView) view.findViewById(R.id.title)).setText(R.string.parental_controls_movies);

            if (AppSettings.getInstance().isLandscapeAllowed()) {

                // Labels come from a per-country map keyed by integer; this lookup assumes the
                // country has an entry.
                HashMap<Integer, String> otherRatings = LocalizedStrings.INSTANCE.getOtherRatingLabels().get(AppSettings.getInstance().getCountry());

                ArrayList<String> otherRatingItems = new ArrayList<>();
                // Values are copied in the HashMap's iteration order, and ratingIndex is a
                // position in this list, not a map key.
                for (Map.Entry<Integer, String> ratingValueLabel : otherRatings.entrySet())
                    otherRatingItems.add(ratingValueLabel.getValue());

                // Reads the stored index for titles, falling back to 7 when nothing is stored.
                int ratingIndex = AppSettings.getInstance().getPreferences().getInt("key_parental_controls_rating_for_titles", 7);

                String rating = "";
                // index 8 stands for an unspecified rating
                if (ratingIndex == 8) {
                    rating = getString(R.string.not_specified);
                }
                else {
                    // Any index other than 8 is used as a list position; index 2, for example,
                    // shows the third label copied above.
                    rating = otherRatingItems.get(ratingIndex);
                }

                ((TextView) view.findViewById(R.id.value_text)).setText(rating);
            }
            else {
                ((TextView) view.findViewById(R.id.value_text)).setText(R.string.deactivated);
            }

            // Turning the filter off requires a passcode check, with the tag routing the result to
            // the movies branch of handleParentalPasscodeResult. Turning it back on happens right
            // away, with no passcode.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSettings.getInstance().isLandscapeAllowed()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CheckPasscode);
                        bundle.putString(PasscodeFragment.ArgumentKey.Tag.name(), "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_MOVIES_RATING_FILTER");

                        ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, bundle);
                    }
                    else {
                        // Re-enabling needs no round trip, so the row is redrawn right away
                        // through the adapter.
                        AppSettings.getInstance().setAllowLandscape(true);
                        CollectionFilterListFragment.this.extras = new Bundle();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            view.setOnLongClickListener(null);
        }

        /**
         * Same logic as bindParentalMovies, but it uses the TV series labels, the series
         * preference key and the isPortraitAllowed flag, and it draws a full bottom border instead
         * of a short one.
         */
        private void bindParentalSeries(View view) {
            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.GONE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
            ((TextView) view.findViewById(R.id.title)).setText(R.string.parental_controls_tv_series);

            // As with movies, the rating label only shows while the flag is on.
            if (AppSettings.getInstance().isPortraitAllowed()) {

                HashMap<Integer, String> tvSerieRatings = LocalizedStrings.INSTANCE.getTvSerieRatingLabels().get(AppSettings.getInstance().getCountry());

                ArrayList<String> tvSerieRatingItems = new ArrayList<>();
                for (Map.Entry<Integer, String> ratingValueLabel : tvSerieRatings.entrySet())
                    tvSerieRatingItems.add(ratingValueLabel.getValue());

                int ratingIndex = AppSettings.getInstance().getPreferences().getInt("key_parental_controls_rating_for_series", 7);

                String rating = "";
                // index 8 stands for an unspecified rating
                if (ratingIndex == 8) {
                    rating = getString(R.string.not_specified);
                }
                else {
                    rating = tvSerieRatingItems.get(ratingIndex);
                }

                ((TextView) view.findViewById(R.id.value_text)).setText(rating);
            }
            else {
                ((TextView) view.findViewById(R.id.value_text)).setText(R.string.deactivated);
            }

            // Deactivating goes through the passcode with the TV series tag; reactivating is
            // immediate.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppSettings.getInstance().isPortraitAllowed()) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CheckPasscode);
                        bundle.putString(PasscodeFragment.ArgumentKey.Tag.name(), "TAG_PARENTAL_CONTROL_PASSCODE_FOR_DEACTIVATING_TV_SERIES_RATING_FILTER");

                        ((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.PARENTAL_CONTROL_PASSCODE, bundle);
                    }
                    else {
                        AppSettings.getInstance().setAllowPortrait(true);
                        CollectionFilterListFragment.this.extras = new Bundle();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            view.setOnLongClickListener(null);
        }

        /**
         * Resets the delete button and disclosure icon first, then edit mode shows both and routes
         * a click on the row to the editor and a click on the delete button to the delete
         * confirmation. Normal mode routes the click to onFilterClicked.
         */
        private void bindFilterRow(View view, FilterManager.Filter currentFilter, FilterListItem item) {

            view.findViewById(R.id.space).setVisibility(View.GONE);
            view.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.bottom_border).setVisibility(View.GONE);
            view.findViewById(R.id.bottom_short_border).setVisibility(View.VISIBLE);
            view.findViewById(R.id.disclosure_icon).setVisibility(View.GONE);
            view.findViewById(R.id.value_text).setVisibility(View.GONE);
            // Hidden by default so a view recycled from an edit-mode row does not keep its delete
            // button in normal mode.
            view.findViewById(R.id.delete_button).setVisibility(View.GONE);

            if (mode == Mode.EDITING) {
                view.findViewById(R.id.disclosure_icon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_button).setOnClickListener(v -> onDeleteClicked(item, v));
                ((TextView) view.findViewById(R.id.title)).setText(item.filter.getDisplayTitle());

                view.setOnClickListener(v -> onEditClicked(item, v));
            }
            else {

                // A filter row is checked only when the current filter is in FILTER mode and is
                // this filter; quick and no-filter modes check no saved filter row.
                if (currentFilter.getMode() == FilterManager.FilterMode.FILTER && currentFilter.equals(item.filter)) {
                    ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.blue_selectedColor));
                    view.findViewById(R.id.checked_icon).setVisibility(View.VISIBLE);
                }
                else {
                    ((TextView) view.findViewById(R.id.title)).setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));
                    view.findViewById(R.id.checked_icon).setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.title)).setText(item.filter.getDisplayTitle());

                view.setOnClickListener(v -> onFilterClicked(item, v));
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids, which is fine since the
            // list is rebuilt as a whole.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Looks up the current filter once per row, so checkmarks follow FilterManager's state at
         * the moment each row is drawn.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View       view         = convertView;
            FilterManager.Filter currentFilter = FilterManager.getInstance().getCurrentFilter();

            // Inflated only when there is no recycled view; otherwise the bind method below
            // overwrites the recycled view's state.
            if (view == null)
                view = getActivity().getLayoutInflater().inflate(R.layout.collection_filter_list_item, null);

            FilterListItem item = items.get(position);

            ItemType type = item.type;

            // Dispatch by row kind; UNDEFINED has no branch.
            if (type == ItemType.SPACE)
                bindSpace(view);
            else if (type == ItemType.PARENTAL_CONTROLS_MOVIES)
                bindParentalMovies(view);
            else if (type == ItemType.PARENTAL_CONTROLS_TV_SERIES)
                bindParentalSeries(view);
            else if (type == ItemType.NO_FILTERS)
                bindNoFilters(view, currentFilter);
            else if (type == ItemType.QUICK_FILTER)
                bindQuickFilter(view, currentFilter);
            else if (type == ItemType.FILTER)
                bindFilterRow(view, currentFilter, item);
            else if (type == ItemType.CREATE_FILTER)
                bindCreateFilter(view);
            else if (type == ItemType.BOTTOM_SPACE)
                bindBottomSpace(view);

            return view;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreate because getListView needs the created view, and the
        // mode restored in onCreate is already set.
        items = buildItems();
        adapter = new FilterListAdapter(items);
        getListView().setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.collection_filter_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // FilterManager is a singleton handed this fragment's activity on every creation.
        FilterManager.getInstance().setActivity(getActivity());

        // Restores edit mode after recreation; without this the screen would come back in normal
        // mode.
        if (savedInstanceState != null && savedInstanceState.containsKey("mCurrentMode")) {
            mode = (Mode)savedInstanceState.getSerializable("mCurrentMode");
        }
    }

    /**
     * Replaces the whole menu with one always-shown button: Edit in normal mode, Done in edit
     * mode.
     */
    private void updateActionBar() {
        if (menu == null)
            return;

        switch (mode) {
            case NORMAL:
                menu.clear();
                menu.add(0, R.id.action_bar_btn_edit, 0, getString(R.string.edit)).setOnMenuItemClickListener(item -> onEditMenuClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case EDITING:
                menu.clear();
                menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done)).setOnMenuItemClickListener(item -> onDoneMenuClick(item)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }
    }

    /**
     * Edit goes through the busy check and the deferred sync action, not straight into edit mode.
     */
    private boolean onEditMenuClick(MenuItem item) {
        requestEditFilters();
        return true;
    }

    /**
     * Done leaves edit mode at once, without any sync.
     */
    private boolean onDoneMenuClick(MenuItem item) {
        resetToNormalMode();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so sync callbacks only reach this fragment while it
        // is resumed.
        SyncManager.INSTANCE.removeListener(this);
    }

    /**
     * Stores the menu and draws the button for the current mode, including a mode restored from
     * saved state.
     */
    @Override
    public void onPrepareOptionsMenu(@NotNull Menu menu) {
        this.menu = menu;
        updateActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncManager.INSTANCE.addListener(this);

        // Both handlers run on every resume; each one acts only if the activity holds a pending
        // result for its own screen.
        handleFilterResult();
        handleParentalPasscodeResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putSerializable("mCurrentMode", mode);
    }

    /**
     * Returns true only when the call leaves edit mode; in normal mode it returns false and
     * changes nothing.
     */
    @Override
    public boolean validate() {
        if (mode == Mode.EDITING) {
            resetToNormalMode();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.COLLECTION_FILTER_LIST;
    }

    @Override
    public int getTitleResId() {
        return R.string.filters;
    }

    /**
     * Does nothing. Of the sync callbacks here, only onDetailUpdated, onRequestStarted,
     * onStatusResult and onCollectionResult have any effect.
     */
    @Override
    public void onBusy() {
    }

    @Override
    public void onNotice(@NotNull SyncManager.SyncNotice syncDetail) {
    }

    @Override
    public void onDetailResult(@NotNull SyncManager.SyncDetail syncDetail, @NotNull SyncManager.SyncBasicParams syncBasicParams) {
    }

    @Override
    public void onDetailUpdated(@NotNull SyncManager.SyncNotice syncDetail) {


        // Checked once before posting and again inside the Runnable, since the fragment can become
        // unusable between the two.
        if (isUnusable())
            return;

        // Sync callbacks can arrive off the main thread, so the toast is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnusable())
                    return;

                ((MainBaseActivity) getActivity()).showToast(getString(R.string.synchronizing));
            }
        });
    }

    @Override
    public void onDataRequested(@NotNull SyncManager.SyncDataRequest syncDataRequest) {
    }

    @Override
    public void onDataSynced(@NotNull SyncManager.SyncFinished syncFinished, @NotNull SyncManager.SyncDataRequest syncDataRequest) {
    }

    @Override
    public void onMessage2(@Nullable String s, int i, int i1) {
    }

    @Override
    public void onItemsAdded(int imagesTotal, int itemsAdded) {
    }

    @Override
    public void onItemsCounted(int alreadyCached, int remaining) {
    }

    @Override
    public void onOperationFinished(@NotNull SyncManager.SyncFailure syncFailure, @NotNull SyncManager.SyncItemRequest syncItemRequest) {
    }

    @Override
    public void onPreparing(@NotNull SyncManager.SyncItemRequest syncItemRequest) {
    }

    @Override
    public void onProfilesChanged(@NotNull SyncManager.ProfilesSyncParams syncParams) {
    }

    @Override
    public void onProfilesResult(@NotNull SyncManager.ProfileUpdate syncFinished, @NotNull SyncManager.ProfilesSyncParams syncParams) {

    }

    /**
     * Shows a "checking sync state" toast when a sync request starts, with the same two-step
     * usability check.
     */
    @Override
    public void onRequestStarted(@NotNull SyncManager.SyncRequest syncRequest) {

        if (isUnusable()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnusable()) {
                    return;
                }

                ((MainBaseActivity) getActivity()).showToast(getString(R.string.checking_sync_state));
            }
        });
    }

    @Override
    public void onSelectionChanged(@NotNull SyncManager.ItemSelection itemSelection) {
    }

    @Override
    public void onStageProgress(@NotNull SyncManager.SyncStage syncStage, int i, int i1) {
    }

    /**
     * Shows a "synchronized" toast for a status result, with the same two-step usability check.
     */
    @Override
    public void onStatusResult(@NotNull SyncManager.SyncMessage syncMessage, @NotNull SyncManager.SyncNotice syncNotice) {

        if (isUnusable())
            return;

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnusable())
                    return;

                ((MainBaseActivity) getActivity()).showToast(getString(R.string.synchronized_));
            }
        });
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onItemSynced(int i, int i1) {
    }

    @Override
    public void onIdsChanged(@NotNull SyncManager.ItemIdsParams syncParams) {
    }

    @Override
    public void onItemsLoaded(@NotNull SyncManager.SyncBasicParams syncBasicParams) {
    }

    @Override
    public void onProgress(int i, int i1) {
    }

    @Override
    public void onCountsChanged(int collectionItemCount, int collectionMovieCount) {
    }

    /**
     * Returns null until one of the paths in this class sets a fresh Bundle.
     */
    @Override
    public Bundle getExtraArgs() {
        return extras;
    }

    @Override
    public void onItemResult(@NotNull SyncManager.SyncErrorInfo syncFinished, @NotNull SyncManager.ItemSelection itemSelection) {
    }

    /**
     * Completes the deferred action started by postCollectionAction. For example, a
     * CHANGING_COLLECTION request with message "EDIT_FILTERS", answered with an empty result
     * message, no full sync and no change, enters edit mode. If the sync reports changes or a full
     * sync, the action is dropped.
     */
    @Override
    public void onCollectionResult(@NotNull SyncManager.SyncSummary result, @NotNull SyncManager.SyncRequest request) {

        if (isUnusable()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (isUnusable()) {
                    return;
                }

                // All five conditions must hold: the right trigger type, no result message, not a
                // full sync, nothing changed, and a non-empty action name on the request.
                if (request.getType() == SyncManager.SyncTrigger.CHANGING_COLLECTION && TextUtils.isEmpty(result.getMessage()) && ! result.isFullSync() && ! result.isChanged() && ! TextUtils.isEmpty(request.getMessage())) {
                    try {

                        // valueOf throws for any name that is not an Action constant; the catch
                        // then shows the exception's message through the activity.
                        final Action action = Action.valueOf(request.getMessage());
                        handleAction(action);
                    } catch (Exception e) {
                        ((MainBaseActivity)getActivity()).showErrorMessage(e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void onItemsResult(@NotNull SyncManager.SyncMessageInfo syncMessage, @NotNull SyncManager.ItemIdsParams syncParams) {
    }
}
