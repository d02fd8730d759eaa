/*
 * Runs the side menu's trailers screen on an app started with a collection, using a separate user
 * name per test. openTrailers is the shared first step: it opens the list and waits until a known
 * title shows. One test finds that title's row and presses its play button. It then checks the
 * intent that would start the player activity, and builds that activity from the intent. The other
 * test opens the overflow menu's search-in-service screen, types a query into the toolbar's text
 * field and waits for a match from the service.
 */
package app.trailers;

import static harness.App.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.persons.SideJobs;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.activities.YoutubeTrailerPlayerActivity;
import harness.App;

/** The trailers jobs, from the side menu's Trailers item. */
@RunWith(RobolectricTestRunner.class)
public class TrailersJobsTest {

    /**
     * Fails the calling test at once if, within 8 s, the current fragment is not a
     * TrailersListFragment or the screen text does not yet contain "Harbour Lights".
     */
    private static MainActivity openTrailers(String user) {
        MainActivity activity = SideJobs.launchWithCollection(user);
        activity.findViewById(R.id.drawer_item_trailers).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof TrailersListFragment
                && SideJobs.screenText(activity).contains("Harbour Lights"), 8000));
        return activity;
    }

    @Test
    public void trailersListAndPlayATrailer() {
        MainActivity activity = openTrailers("trailers1");
        View row = App.find(activity.getCurrentFragment().getView(), "Harbour Lights");
        // App.find returns the title's TextView. The loop climbs its parents to the first ancestor
        // that holds a play_button, which is that title's row, so the button pressed is this
        // trailer's and not another row's.
        while (row.findViewById(R.id.play_button) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.play_button).performClick();
        // Under Robolectric, startActivity only records the intent and nothing starts, so the
        // player activity is built from this intent by hand further down.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubeTrailerPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("harbourlight2", started.getStringExtra("YoutubeVideoId"));
        // Building the activity from the recorded intent lets it read the same YoutubeVideoId
        // extra the list sent.
        YoutubeTrailerPlayerActivity player = org.robolectric.Robolectric.buildActivity(YoutubeTrailerPlayerActivity.class, started).setup().get();
        assertTrue(!player.isFinishing());
    }

    @Test
    public void searchTrailersInTheService() {
        MainActivity activity = openTrailers("trailers2");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The overflow item opens a separate window rather than a view under the toolbar, so the
        // next step takes it from SideJobs.latestWindow.
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        View menu = SideJobs.latestWindow();
        menu.findViewById(R.id.menu_item_search_in_service).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof TrailersSearchFragment, 3000));
        App.waitFor(() -> false, 300);
        // first(...) returns the first visible EditText under the toolbar, so the search screen's
        // field must be shown by now; the 300 ms of looper time above comes before this lookup.
        EditText field = first(toolbar, EditText.class);
        field.setText("Seven");
        // Sends the keyboard's search action, as pressing the search key would; setting the text
        // alone starts no search.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("Seven Bridges"), 8000));
    }
}
