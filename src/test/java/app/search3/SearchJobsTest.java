/*
 * Robolectric tests of adding titles through search. Each test signs an account in through
 * AddingJobs, opens the search screen from the add button, sets a query and fires the search
 * action, then waits on the results adapter. The flows checked are: picking results through the
 * group screen, out to the service stub and back into the collection by sync; empty and unmatched
 * queries; results surviving a recreated activity; and the adding queue's list thread ending when
 * the user leaves. The helpers and disc ids here are package-visible so that
 * SearchResultStatesTest can reuse them.
 */
package app.search3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import api.request.SyncManager;
import app.database.MovieDatabase;
import app.model.Disc;
import app.util.FragmentRouter.Screen;
import servicestub.ServiceStub;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton;
import harness.App;

/** Adding titles by search, from the collection's add button. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Clicks the add button, then its search button, and fails unless the search screen becomes
     * current within 8 s. The cast assumes the current fragment is then the search fragment.
     */
    static SearchItemFragment openSearch(MainActivity activity) {
        AddingJobs.clickAdd(activity, R.id.fab_search_item);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
        return (SearchItemFragment) activity.getCurrentFragment();
    }

    static EditText searchField(MainActivity activity) {
        // The first EditTextWithClearButton under the window's decor view; the text itself lives
        // in its inner EditText.
        EditTextWithClearButton f = App.firstOf(activity.getWindow().getDecorView(), EditTextWithClearButton.class);
        return f.getEditText();
    }

    @Test
    public void aTitleSearchedAndTwoResultsAddedReachTheQueueAndTheCollection() {
        MainActivity activity = AddingJobs.launchSignedIn("searcher");
        SearchItemFragment search = openSearch(activity);
        EditText field = searchField(activity);
        field.setText("Iron Meridian");
        // Fires the action the keyboard's search key sends, which is what starts the search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultsAdapter adapter = resultsOf(search, 2);
        RecyclerView list = search.getSearchResultList();
        // Presses select on the first two laid-out rows, so both results must be attached as
        // children 0 and 1.
        for (int i = 0; i < 2; i++)
            list.getChildAt(i).findViewById(R.id.select_button).performClick();
        App.waitFor(() -> false, 200);
        Button add = search.getView().findViewById(R.id.add_button);
        // The button's label carries the number of selected results, here "(2)".
        assertEquals(activity.getString(R.string.add) + " (2)", add.getText().toString());
        add.performClick();
        // the group asked for the new titles
        assertTrue(AddingJobs.waitForScreen(activity, Screen.GROUPS));
        // Picks the "Owned" row on the group screen, which has to return the flow to search.
        AddingJobs.click(activity.getCurrentFragment().getView(), "Owned");
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));

        // the queue is sent to the service one title at a time, and empties
        ServiceStub.User user = App.service().user("searcher");
        // Waits up to 20 s for both disc ids to be keys in the stub user's items and for the queue
        // to be empty with no sync running.
        assertTrue(App.waitFor(() -> user.items.containsKey(IRON_BLU_RAY) && user.items.containsKey(IRON_DVD)
                && AddingJobs.addingEnded(), 20000));
        activity.findViewById(R.id.drawer_item_title_add_queue).performClick();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.ADDING_QUEUE));
        // With the queue emptied, the queue screen's resume/pause control must be disabled.
        assertFalse(activity.getCurrentFragment().getView().findViewById(R.id.resume_pause).isEnabled());

        // the app's sync brings them into the collection
        SyncManager.INSTANCE.startCollectionSync(new SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED));
        // Both discs must exist in the local database only after the user-triggered sync has
        // finished.
        assertTrue(App.waitFor(() -> !SyncManager.INSTANCE.isBusy()
                && MovieDatabase.INSTANCE.checkDiscItemExists(IRON_BLU_RAY).getValue()
                && MovieDatabase.INSTANCE.checkDiscItemExists(IRON_DVD).getValue(), 15000));
    }

    /** An empty query searches nothing; a query nothing matches, tried again without the country, shows the code's message. */
    @Test
    public void anEmptyQuerySearchesNothingAndAQueryWithoutMatchesShowsTheNoMoviesMessage() {
        MainActivity activity = AddingJobs.launchSignedIn("empty");
        SearchItemFragment search = openSearch(activity);
        EditText field = searchField(activity);
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.waitFor(() -> false, 500);
        // An empty query leaves the search settings shown and the results hidden.
        assertEquals(View.VISIBLE, search.getSearchSettingsContainer().getVisibility());
        assertEquals(View.GONE, search.getSearchResultContainer().getVisibility());
        // An empty dialogText means no dialog is showing, so the empty query raised no message
        // either.
        assertEquals("", AddingJobs.dialogText());

        field.setText("Nothing Like This");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.no_movies_found)), 8000));
    }

    /** The screen is recreated (a turn, or the app's process ended) while results are shown: they are shown again. */
    @Test
    public void resultsShownBeforeTheScreenIsRecreatedAreShownAfterIt() {
        App.createAccount("turner");
        // Does the same setup as AddingJobs.launchSignedIn, but keeps the controller so that the
        // activity can be recreated later.
        ActivityController<MainActivity> controller = App.start();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        SearchItemFragment search = openSearch(controller.get());
        EditText field = searchField(controller.get());
        field.setText("Iron Meridian");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        resultsOf(search, 2);

        // Destroys and rebuilds the activity, so the activity and fragment must be fetched again
        // from the controller.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
        SearchItemFragment restored = (SearchItemFragment) activity.getCurrentFragment();
        // The restored fragment's adapter holds the same two results without a new search.
        assertEquals(2, resultsOf(restored, 2).getItemCount());
    }

    /** The adding queue list's thumbnail threads that are running now. */
    private static Set<Thread> queueWorkers() {
        Set<Thread> workers = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // Keeps each live thread whose stack has a processQueue frame in a class whose name
            // starts with that prefix, which also matches its nested classes.
            if (Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("processQueue")
                    && frame.getClassName().startsWith("app.search2.SearchResultsAdapter")))
                workers.add(thread);
        });
        return workers;
    }

    @Test
    public void leavingTheAddingQueueEndsItsListWorker() {
        MainActivity activity = AddingJobs.launchSignedIn("queueleaver");
        // Threads already running before the queue screen opens are excluded, so only workers
        // started by it are tracked.
        Set<Thread> earlier = queueWorkers();
        activity.findViewById(R.id.drawer_item_title_add_queue).performClick();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.ADDING_QUEUE));
        Set<Thread> workers = new HashSet<>();
        // Collects across polls, because a worker may only show up in a later stack snapshot.
        assertTrue(App.waitFor(() -> { workers.addAll(queueWorkers()); workers.removeAll(earlier); return !workers.isEmpty(); }, 5000));

        activity.onBackPressed();
        assertTrue(App.waitFor(() -> AddingJobs.screenOf(activity) != Screen.ADDING_QUEUE, 8000));
        // Every worker seen must end within 5 s of leaving the screen.
        assertTrue(App.waitFor(() -> workers.stream().noneMatch(Thread::isAlive), 5000));
    }

    /**
     * Disc ids expected as keys in the stub user's items and in the adapter's item states.
     */
    static final String IRON_BLU_RAY = "9c4d5e60-0001-4000-8000-000000000001";
    static final String IRON_DVD = "9c4d5e60-0002-4000-8000-000000000002";

    static SearchResultsAdapter resultsOf(SearchItemFragment search, int count) {
        // First waits for the list to be visible with an adapter, then for exactly count item
        // states, allowing up to 8 s for each.
        assertTrue(App.waitFor(() -> search.getSearchResultList().getVisibility() == View.VISIBLE
                && search.getSearchResultList().getAdapter() != null, 8000));
        SearchResultsAdapter adapter = (SearchResultsAdapter) search.getSearchResultList().getAdapter();
        assertTrue(App.waitFor(() -> adapter.getItemStates().size() == count, 8000));
        return adapter;
    }
}
