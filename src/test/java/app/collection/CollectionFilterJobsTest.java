/*
 * Drives the collection's filter screens as a user would, on a signed-in collection where Alien
 * sits on Shelf A and Brazil on Shelf B. Each test launches with those discs, opens the filter
 * list from the overflow menu, builds a location filter in the filter editor and its property
 * picker, and saves it with Done. It then checks which titles the reloaded collection lists and
 * how FilterManager's current filter is named. The helpers find rows by their text, tap them and
 * wait for the expected fragment, so each step depends on the previous screen having appeared.
 */
package app.collection;

import static app.collection.CollectionScreen.findList;
import static app.collection.CollectionScreen.latestDialog;
import static app.collection.CollectionScreen.launchWithTitles;
import static app.collection.CollectionScreen.listedTitles;
import static app.collection.CollectionScreen.reloadAfter;
import static app.collection.CollectionScreen.tapMenu;
import static app.collection.CollectionScreen.tapToolbar;
import static harness.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.collection.CollectionFragment.CollectionViewType;
import app.filter.CollectionFilterFragment;
import app.filter.CollectionFilterListFragment;
import app.filter.FilterManager;
import app.filter.PropertyFilterFragment;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** A filter on a property value, created, applied, edited and deleted from the collection's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CollectionFilterJobsTest {
    /**
     * Indexed by each disc's position, so launchWithShelves puts Alien (index 0) on Shelf A and
     * Brazil (index 1) on Shelf B. The two titles passed there match this array's length.
     */
    private static final String[] SHELVES = {"Shelf A", "Shelf B"};

    /** The row of the current screen's list that shows the text (rows bound by the list's own adapter). */
    private static View row(MainActivity activity, String text) {
        // Rows are built fresh from the adapter rather than read from the ListView's children, so
        // rows not laid out are still found. The result is null when no row's texts contain the
        // text.
        ListView list = findList(activity.getCurrentFragment().getView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (texts(view).contains(text))
                return view;
        }
        return null;
    }

    private static void tapRow(MainActivity activity, String text) {
        // The row must exist; a missing text leaves row returning null.
        row(activity, text).performClick();
        // The condition never holds, so the call serves only as a pause for the tap's effects to
        // settle.
        App.waitFor(() -> false, 200);
    }

    private static boolean isShowing(MainActivity activity, Class<?> screen) {
        // True as soon as the current fragment is of the given class, false if that has not
        // happened within 5 seconds.
        return App.waitFor(() -> screen.isInstance(activity.getCurrentFragment()), 5000);
    }

    /** The EditText of the row that shows one (recycled rows hide the views they do not use). */
    private static EditText findEditText(View view) {
        // A hidden view and everything under it are skipped, so an EditText left in an unused
        // recycled row is never returned.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** In the filter editor: Location, the given values, Done. */
    private static void pickLocations(MainActivity activity, String... values) {
        // The Location row opens the property picker; each value is then tapped once in it.
        tapRow(activity, activity.getString(R.string.location));
        assertTrue(isShowing(activity, PropertyFilterFragment.class));
        for (String value : values)
            tapRow(activity, value);
        // Done in the picker returns to the filter editor, which the assertion after it waits for.
        tapToolbar(activity, R.id.action_bar_btn_done);
        assertTrue(isShowing(activity, CollectionFilterFragment.class));
    }

    private static MainActivity launchWithShelves(String user) {
        // Both discs are saved as DVDs owned for keeps; the lambda only adds the shelf.
        return launchWithTitles(user, CollectionViewType.LIST,
                (i, disc) -> disc.getPeople().setLocation(SHELVES[i]), "Alien", "Brazil");
    }

    /** From the collection: Filters, Create filter (which first checks the collection with the service). */
    private static void openNewFilter(MainActivity activity) {
        // Opening the list through the overflow menu rather than directly matches the path a user
        // takes.
        tapMenu(activity, R.id.menu_item_filters);
        assertTrue(isShowing(activity, CollectionFilterListFragment.class));
        tapRow(activity, activity.getString(R.string.create_filter));
        assertTrue(isShowing(activity, CollectionFilterFragment.class));
    }

    @Test
    public void aFilterOnALocationIsCreatedAppliedEditedAndDeleted() {
        // Alien is on Shelf A and Brazil on Shelf B, so a filter on Shelf B alone should list only
        // Brazil.
        MainActivity activity = launchWithShelves("filterer");

        openNewFilter(activity);
        pickLocations(activity, "Shelf B");
        // The filter's name field is the first visible EditText on the editor screen.
        findEditText(activity.getCurrentFragment().getView()).setText("Second shelf");
        // Done saves and applies the filter; reloadAfter waits for a new collection load so
        // listedTitles reads the filtered result.
        reloadAfter(() -> tapToolbar(activity, R.id.action_bar_btn_done));
        assertTrue(isShowing(activity, CollectionFragment.class));
        // Only Brazil is on Shelf B.
        assertEquals(List.of("Brazil"), listedTitles());
        // The typed name, not the value, becomes the applied filter's display title.
        assertEquals("Second shelf", FilterManager.getInstance().getCurrentFilter().getDisplayTitle());

        // Edit: the list's Edit mode, the filter's row, one more location.
        tapMenu(activity, R.id.menu_item_filters);
        // The filter list must be shown before its Edit button is pressed.
        assertTrue(isShowing(activity, CollectionFilterListFragment.class));
        tapToolbar(activity, R.id.action_bar_btn_edit);
        // A visible delete button on the row shows the list has entered Edit mode; tapping the row
        // before then would apply the filter instead of editing it.
        assertTrue(App.waitFor(() -> row(activity, "Second shelf") != null
                && row(activity, "Second shelf").findViewById(R.id.delete_button).getVisibility() == View.VISIBLE, 5000));
        // In Edit mode the tap opens the filter for editing.
        tapRow(activity, "Second shelf");
        assertTrue(isShowing(activity, CollectionFilterFragment.class));
        // Shelf A is added to the Shelf B already chosen, so the filter now covers both shelves.
        pickLocations(activity, "Shelf A");
        // Done on the editor saves and returns to the filter list, still in Edit mode.
        tapToolbar(activity, R.id.action_bar_btn_done);
        assertTrue(isShowing(activity, CollectionFilterListFragment.class));
        // This Done ends Edit mode, so the next row tap applies the filter.
        tapToolbar(activity, R.id.action_bar_btn_done);
        // Applied from the list: both shelves now.
        reloadAfter(() -> tapRow(activity, "Second shelf"));
        assertTrue(isShowing(activity, CollectionFragment.class));
        // With both shelves chosen, both titles are listed in their list order.
        assertEquals(List.of("Alien", "Brazil"), listedTitles());
        assertEquals("Second shelf", FilterManager.getInstance().getCurrentFilter().getDisplayTitle());

        // Delete: Edit mode, the row's delete button, confirmed.
        tapMenu(activity, R.id.menu_item_filters);
        // Edit mode is needed again to reveal the delete buttons.
        tapToolbar(activity, R.id.action_bar_btn_edit);
        assertTrue(App.waitFor(() -> row(activity, "Second shelf") != null
                && row(activity, "Second shelf").findViewById(R.id.delete_button).getVisibility() == View.VISIBLE, 5000));
        // The delete button asks for confirmation in an AlertDialog before anything is removed.
        row(activity, "Second shelf").findViewById(R.id.delete_button).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this is a pause for the deletion to reach the list.
        App.waitFor(() -> false, 300);
        assertNull(row(activity, "Second shelf"));
        // Deleting the filter that was applied leaves the collection with no filter.
        assertEquals(FilterManager.FilterMode.NO_FILTER, FilterManager.getInstance().getCurrentFilter().getMode());
        // Polls up to 5 seconds until every filter FilterManager still holds reports modified.
        assertTrue(App.waitFor(() -> FilterManager.getInstance().getFilters().stream().allMatch(f -> f.modified), 5000));
    }

    @Test
    public void aFilterSavedWithoutANameIsNamedByTheValueItFiltersOn() {
        // The same two shelves; this time the name field is left empty.
        MainActivity activity = launchWithShelves("unnamed");

        openNewFilter(activity);
        pickLocations(activity, "Shelf A");
        reloadAfter(() -> tapToolbar(activity, R.id.action_bar_btn_done));
        assertTrue(isShowing(activity, CollectionFragment.class));
        // Only Alien is on Shelf A.
        assertEquals(List.of("Alien"), listedTitles());
        // The menu's filters entry and the filter list name it by its value.
        tapToolbar(activity, R.id.action_bar_btn_overflow_menu);
        // The overflow menu's filters entry shows the current filter's name, which here is the
        // chosen value.
        assertEquals("Shelf A", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menu_item_filters)).getText().toString());
        tapMenu(activity, R.id.menu_item_filters);
        assertTrue(isShowing(activity, CollectionFilterListFragment.class));
        // The filter list shows the filter under the same value-based name.
        assertTrue(row(activity, "Shelf A") != null);
    }
}
