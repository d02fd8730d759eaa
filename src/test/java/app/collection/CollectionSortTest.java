/*
 * Launches a list collection of three titles with set production years, then opens the sort dialog
 * once per row, taps each row and checks that the reloaded list still holds all three titles. The
 * production-year row must put them newest first. After picking the title row, the direction
 * dialog's second row must reverse the alphabetical order. Every pick goes through the menu, the
 * latest dialog's list and the reload wait from CollectionScreen.
 */
package app.collection;

import static app.collection.CollectionScreen.findList;
import static app.collection.CollectionScreen.latestDialog;
import static app.collection.CollectionScreen.launchWithTitles;
import static app.collection.CollectionScreen.listedTitles;
import static app.collection.CollectionScreen.reloadAfter;
import static app.collection.CollectionScreen.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionFragment.CollectionViewType;
import app.model.SortField;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;

/** The sort dialog's fields and the direction, each reloading the list in its order. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSortTest {
    /**
     * Indexed by title position, so Alien gets 1979, Brazil 1985 and Casablanca 1942, and a
     * newest-first year sort gives Brazil, Alien, Casablanca.
     */
    private static final int[] YEARS = {1979, 1985, 1942};

    /** Opens the given sort dialog from the menu and taps its row at the given position. */
    private static String pick(MainActivity activity, int menuEntry, int position) {
        tapMenu(activity, menuEntry);
        ListView list = findList(latestDialog().getWindow().getDecorView());
        // Builds the row at the given position from the dialog list's adapter, and reads its label
        // before the click so the caller can match the row against string resources.
        android.view.View row = list.getAdapter().getView(position, null, list);
        String label = ((TextView) row.findViewById(R.id.sort_item_value)).getText().toString();
        // The click runs inside reloadAfter, so callers read listedTitles after the reload that
        // the click starts.
        reloadAfter(() -> row.findViewById(R.id.sort_item_view).performClick());
        return label;
    }

    @Test
    public void everySortFieldReloadsTheListAndTheDirectionFlipsIt() {
        MainActivity activity = launchWithTitles("sorter", CollectionViewType.LIST,
                (i, disc) -> disc.setProductionYear(YEARS[i]), "Alien", "Brazil", "Casablanca");

        tapMenu(activity, R.id.menu_item_sort);
        int count = findList(latestDialog().getWindow().getDecorView()).getAdapter().getCount();
        latestDialog().dismiss();
        // The dialog offers one row fewer than SortField has values.
        assertEquals(SortField.values().length - 1, count);

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String label = pick(activity, R.id.menu_item_sort, i);
            labels.add(label);
            assertEquals(label, 3, listedTitles().size());
            // Only the year row has a known order to check here; every other field just has to
            // keep all three titles.
            if (label.equals(activity.getString(R.string.sort_by_production_year)))
                assertEquals(List.of("Brazil", "Alien", "Casablanca"), listedTitles());
        }
        assertTrue(labels.contains(activity.getString(R.string.sort_by_production_year)));

        // The row position is looked up among the labels gathered above rather than fixed, so this
        // picks the title row wherever it sits.
        pick(activity, R.id.menu_item_sort, labels.indexOf(activity.getString(R.string.sort_by_title)));
        assertEquals(List.of("Alien", "Brazil", "Casablanca"), listedTitles());
        // Row 1 of the direction dialog turns the ascending title order around.
        pick(activity, R.id.menu_item_sort_direction, 1);
        assertEquals(List.of("Casablanca", "Brazil", "Alien"), listedTitles());
    }
}
