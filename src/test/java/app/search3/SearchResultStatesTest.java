/*
 * A single test that saves one of the search's discs locally before searching. It then checks the
 * state each result takes against that collection, and how selection and the add button react. It
 * reuses SearchJobsTest's helpers and disc ids.
 */
package app.search3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Disc;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

import static app.search3.SearchJobsTest.IRON_BLU_RAY;
import static app.search3.SearchJobsTest.IRON_DVD;

/** The states a search result takes against the collection (a class of its own: the collection starts empty). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultStatesTest {

    /** A result already in the collection cannot be checked; another release of a known film is marked yellow. */
    @Test
    public void resultsInTheCollectionAreNotSelectableAndOtherReleasesOfAKnownFilmAreMarkedSimilar() {
        MainActivity activity = AddingJobs.launchSignedIn("owner");
        // The Blu-ray result's id is saved directly to the database before the search, so the
        // results' states are worked out against it.
        Disc owned = new Disc(IRON_BLU_RAY);
        owned.setTitle("The Iron Meridian");
        owned.setMediaType("Blu-ray");
        owned.setImdbId("tt9000001");
        owned.saveToDatabase();
        SearchItemFragment search = SearchJobsTest.openSearch(activity);
        EditText field = SearchJobsTest.searchField(activity);
        field.setText("Iron Meridian");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsAdapter adapter = SearchJobsTest.resultsOf(search, 2);
        assertEquals(SearchResultsAdapter.SelectionState.IN_COLLECTION, adapter.getItemStates().get(IRON_BLU_RAY).getState());
        // The DVD result, which is not saved, is marked as similar to a title in the collection
        // rather than free.
        assertEquals(SearchResultsAdapter.SelectionState.SIMILAR_IN_COLLECTION, adapter.getItemStates().get(IRON_DVD).getState());
        RecyclerView list = search.getSearchResultList();
        for (int i = 0; i < 2; i++)
            list.getChildAt(i).findViewById(R.id.select_button).performClick();
        App.waitFor(() -> false, 200);
        assertFalse(adapter.getItemStates().get(IRON_BLU_RAY).getSelected());
        assertTrue(adapter.getItemStates().get(IRON_DVD).getSelected());
        Button add = search.getView().findViewById(R.id.add_button);
        // Only the DVD counts, so the label reads "(1)".
        assertEquals(activity.getString(R.string.add) + " (1)", add.getText().toString());
        // With a similar-to-owned title selected, the add button's text turns the duplicated-item
        // yellow.
        assertEquals(activity.getResources().getColor(R.color.duplicated_item_yellow), add.getCurrentTextColor());
    }

}
