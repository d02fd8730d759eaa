/*
 * Drives a signed-in user from an owned disc's details to its series, then through four jobs:
 * choosing a poster and a backdrop, listing the connected disc, browsing seasons and episodes, and
 * adding an episode and marking it watched. Each test starts with launchSynced owning the disc
 * online and reaches the series through series(). It then taps rows, dialogs and toolbar items
 * with the DetailsScreen helpers. It waits with App.waitFor until the screen, the stored item or
 * the stub service's record for that user shows the result. leaveApp finishes the activity after
 * each test so the next one starts from a fresh launch.
 */
package app.itemdetails;

import static harness.App.texts;
import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.core.AppSettings;
import app.customization.DetailsCustomization.DetailsField;
import app.customization.MediaViewHolder;
import app.model.ItemColumn;
import app.model.MediaType2;
import app.model.TvSeries;
import app.settings.SettingKey;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** A series' poster and backdrop, its connected discs, and its seasons and episodes, reached from a disc's details. */
@RunWith(RobolectricTestRunner.class)
public class DetailsMediaJobsTest {
    /**
     * Server id of the series; the poster test expects it as the value saved under "<id>/Poster"
     * and "<id>/Backdrop", and derives the expected poster hash from it.
     */
    static final String NIGHT_SHIFT = "7a2b3c40-0001-4000-8000-000000000001";

    @After
    public void leaveApp() {
        leave();
    }

    /** Opens the owned Night Shift disc, then its series from the disc's connected-series row. */
    private static ItemDetailsFragment series(MainActivity activity) {
        // open goes through the collection screen, so the caller must be on it, as launchSynced
        // leaves the app; tapping the connected-series row then replaces the disc's details with
        // the series' details.
        tapField(open(activity, NIGHT_SHIFT_DVD), DetailsField.CONNECTED_TV_SERIES);
        // The disc's details are also an ItemDetailsFragment, so the TvSeries check is what tells
        // the new screen apart; the list must exist too, since callers go on to find rows in it.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof ItemDetailsFragment
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem() instanceof TvSeries
                && recycler((ItemDetailsFragment) activity.getCurrentFragment()) != null, 8000));
        settle();
        return (ItemDetailsFragment) activity.getCurrentFragment();
    }

    /**
     * Forces a measure and layout pass at exactly 480 by 800 so the view's adapter binds rows,
     * then returns its child at the given index among the rows laid out, which is not an adapter
     * position; the view must be a ViewGroup or the cast fails.
     */
    private static View layOut(View list, int child) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((android.view.ViewGroup) list).getChildAt(child);
    }

    /** The first shown view with the given id in the laid-out list's rows, or null. */
    private static View shown(RecyclerView list, int id) {
        // Only the layout pass matters here; without it getChildAt could return no bound rows.
        layOut(list, 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // A view that is GONE or INVISIBLE is skipped, so a row that hides the control does
            // not count; null means no laid-out row shows it.
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    /** Taps the cover, picks an entry of the poster menu and taps the first image of the list it opens. */
    private static View chooseFirst(MainActivity activity, ItemDetailsFragment details, int menuEntry, Screen screen, int listId) {
        RecyclerView rv = recycler(details);
        // Position 0 is the header holding the cover, and the cast below expects a MediaViewHolder
        // there; scrolling first makes sure it is bound after the layout.
        rv.scrollToPosition(0);
        layOut(rv, 0);
        ((MediaViewHolder) rv.findViewHolderForAdapterPosition(0)).getFrontCover().performClick();
        settle();
        // The poster menu is read as the latest dialog; its entry navigates to the image-choice
        // screen named by the caller.
        dialog().findViewById(menuEntry).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == screen, 5000));
        // The image list is an AdapterView, so its size comes from getCount, not getItemCount; the
        // wait allows 10 seconds for the images to load.
        AdapterView<?> list = activity.getCurrentFragment().getView().findViewById(listId);
        assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // The row is returned so the caller can read its hint once the choice is saved.
        View row = layOut(list, 0);
        row.findViewById(R.id.thumb).performClick();
        return row;
    }

    @Test
    public void choosingASeriesPosterAndBackdropSavesThemHereAndOnline() {
        MainActivity activity = launchSynced("poster", NIGHT_SHIFT_DVD);
        ItemDetailsFragment details = series(activity);
        // Expected local poster hash: the hex form of the id's String.hashCode, so a hash code of
        // -1 would give "ffffffff".
        String hash = Integer.toHexString(NIGHT_SHIFT.hashCode());

        View row = chooseFirst(activity, details, R.id.select_poster, Screen.SELECT_POSTER, R.id.posters_list);
        // The service side: the stub keeps the chosen image for this user under "<id>/Poster",
        // with the series id as the value.
        assertTrue(App.waitFor(() -> NIGHT_SHIFT.equals(App.service().user("poster").selectedImages.get(NIGHT_SHIFT + "/Poster")), 10000));
        // The local side: the chosen row's hint turns into the deselect hint.
        assertTrue(App.waitFor(() -> activity.getString(R.string.poster_deselect_hint).contentEquals(((android.widget.TextView) row.findViewById(R.id.hint)).getText()), 10000));
        TvSeries stored = new TvSeries(NIGHT_SHIFT);
        // Only the POSTER_HASH column is passed to deserialize, so this check covers that stored
        // value alone.
        stored.deserialize(new ArrayList<>(java.util.List.of(ItemColumn.POSTER_HASH)));
        assertEquals(hash, stored.getPosterHash());

        // Back leaves the poster list. The wait needs the details screen and its list again,
        // because chooseFirst looks the list up through recycler.
        activity.onBackPressed();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS && recycler((ItemDetailsFragment) activity.getCurrentFragment()) != null, 8000));
        // The current fragment is read again rather than reusing details, in case going back shows
        // a different fragment instance.
        View backdrop = chooseFirst(activity, (ItemDetailsFragment) activity.getCurrentFragment(), R.id.select_backdrop, Screen.SELECT_BACKDROP, R.id.backdrops_list);
        assertTrue(App.waitFor(() -> NIGHT_SHIFT.equals(App.service().user("poster").selectedImages.get(NIGHT_SHIFT + "/Backdrop")), 10000));
        assertTrue(App.waitFor(() -> activity.getString(R.string.backdrop_deselect_hint).contentEquals(((android.widget.TextView) backdrop.findViewById(R.id.hint)).getText()), 10000));
    }

    @Test
    public void aSeriesListsItsConnectedDiscAndOpensIt() {
        MainActivity activity = launchSynced("discs", NIGHT_SHIFT_DVD);
        // The connected-disc-titles row of the series opens the connected discs screen.
        tapField(series(activity), DetailsField.CONNECTED_DISC_TITLES);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.CONNECTED_DISCS, 5000));
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.connected_discs_list);
        // Exactly one connected disc is expected: the disc the series was reached from.
        assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000));
        View row = layOut(list, 0);
        // The row's texts are the failure message, so a mismatch shows what the row held.
        assertTrue(texts(row).toString(), texts(row).contains("The Night Shift: Season 1"));

        row.performClick();
        // The row opens details whose item has the disc's server id, matched exactly here, not
        // ignoring case.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem() != null
                && NIGHT_SHIFT_DVD.equals(((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem().getIdOnServer()), 8000));
    }

    @Test
    public void aSeriesShowsItsSeasonsEpisodesAndOpensOne() {
        MainActivity activity = launchSynced("seasons", NIGHT_SHIFT_DVD);
        tapField(series(activity), DetailsField.CONNECTED_EPISODES);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.SEASONS_AND_EPISODES_LIST, 5000));
        // The user owns no episode yet, so the list in the collection is empty until "Show all".
        assertTrue(App.waitFor(() -> screenText(activity).contains(activity.getString(R.string.show_all)) || menuIds(activity).contains("action_bar_btn"), 8000));
        tapToolbar(activity, R.id.action_bar_btn);
        // "Season 2" appearing shows the full list has replaced the empty owned-only one.
        assertTrue(screenText(activity), App.waitFor(() -> screenText(activity).contains(activity.getString(R.string.season) + " 2"), 8000));
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.list);
        View first = null;
        // Looks for the first row of Episode type. Each pass lays out the list from its top
        // without scrolling, so positions beyond the laid-out window give a null holder and are
        // skipped.
        for (int i = 0; i < list.getAdapter().getItemCount() && first == null; i++) {
            layOut(list, 0);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // View types are compared with the ordinal of the adapter's Episode constant.
            if (h != null && list.getAdapter().getItemViewType(i) == app.seasonsandepisodes.SeasonsAdapter.ItemType.Episode.ordinal())
                first = h.itemView;
        }
        assertTrue(screenText(activity), screenText(activity).contains(activity.getString(R.string.season) + " 1"));
        first.performClick();
        // Opening an episode row ends on a details screen whose item type is TV_SERIES_EPISODE.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem() != null
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem().getItemType() == MediaType2.TV_SERIES_EPISODE, 8000));
    }

    @Test
    public void anEpisodeAddedFromTheListAndMarkedWatchedIsWatchedOnline() {
        // Written with commit before launchSynced, so the value is stored before the app starts;
        // the final check expects a single watched event from one tap.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean(SettingKey.EXTENDED_WATCHED.name(), false).commit();
        MainActivity activity = launchSynced("episodewatch", NIGHT_SHIFT_DVD);
        tapField(series(activity), DetailsField.CONNECTED_EPISODES);
        // The wait needs both the list screen and its toolbar button, since the next step taps
        // that button to show all episodes.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.SEASONS_AND_EPISODES_LIST && menuIds(activity).contains("action_bar_btn"), 8000));
        tapToolbar(activity, R.id.action_bar_btn);
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.list);
        // Waits until an episode row shows its add control; rows that have not loaded yet report
        // none.
        assertTrue(App.waitFor(() -> shown(list, R.id.add_item_container) != null, 8000));
        // The add control's tag holds the episode, whose server id is kept to find its record in
        // the stub later.
        String episode = ((app.model.TvSeriesEpisode) shown(list, R.id.add_item_container).getTag()).getIdOnServer();
        // shown is called again rather than reusing a view, since the list may have rebound
        // between calls.
        shown(list, R.id.add_item_container).performClick();
        // The row keeps its add button once the add ends; showing the collection only reloads it as owned.
        assertTrue(App.waitFor(() -> online("episodewatch", episode) != null && !api.request.SyncManager.instance.isBusy(), 10000));
        // Toggling back to the collection reloads the row as owned, which is when its not-watched
        // control appears.
        tapToolbar(activity, R.id.action_bar_btn);
        assertTrue(App.waitFor(() -> shown(list, R.id.not_watched_container) != null, 10000));
        shown(list, R.id.not_watched_container).performClick();
        // online looks the episode up by its lowercased id; one tap should leave exactly one
        // watched entry.
        assertTrue(App.waitFor(() -> online("episodewatch", episode).watched.size() == 1, 10000));
    }
}
