/*
 * Robolectric checks of the releases screen. A user with a collection opens the screen from the
 * side menu, and the test polls the titles on screen as the week selector moves. The selector is
 * moved only by touch events dispatched to it. The pointed week is then read back from the
 * selector's state, so each step checks both the week's label and the titles shown.
 */
package app.releases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import app.persons.SideJobs;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.releases.WeekSelectorHorizontalListView;
import harness.App;

/** The releases jobs: the titles of the week the selector points at, and moving between weeks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleasesJobsTest {

    /**
     * Fails the test unless the current fragment becomes a ReleasesListFragment within 3 s of the
     * drawer click.
     */
    private static MainActivity openReleases(String user) {
        MainActivity activity = SideJobs.launchWithCollection(user);
        activity.findViewById(R.id.drawer_item_releases).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof ReleasesListFragment, 3000));
        return activity;
    }

    /** A finger drags the week selector sideways by dx pixels, rests, and lifts. */
    private static void drag(WeekSelectorHorizontalListView selector, int dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the selector's centre, so there is room to move either way.
        float x = selector.getWidth() / 2f, y = selector.getHeight() / 2f;
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of dx/10 each, 50 ms apart in event time. For dx = -300 the finger passes
            // x-30, x-60 and so on, ending at x-300.
            selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
            // A condition that never holds, used as a 20 ms pause between moves.
            App.waitFor(() -> false, 20);
        }
        // The lift comes at the drag's end point, 1.5 s of event time after the last move at
        // t+500.
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static String pointedLabel(WeekSelectorHorizontalListView selector) {
        // Looks up the pointed index in the selector state's own week list, so the label is the
        // one the selector is on now.
        return selector.getState().getWeekItems().get(selector.getState().getPointedWeekItemIndex()).getLabel();
    }

    @Test
    public void releasesShowTheTitlesOfThePointedWeek() {
        MainActivity activity = openReleases("releases1");
        // the selector starts on this week, whose US release is The Iron Meridian
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("The Iron Meridian"), 5000));
        // Paper Moons, which the other test reaches by moving back a week, must not be on screen
        // for this week.
        assertTrue(!SideJobs.screenText(activity).contains("Paper Moons"));
    }

    @Test
    public void releasesMoveToTheNextAndThePreviousWeek() {
        MainActivity activity = openReleases("releases2");
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("The Iron Meridian"), 5000));
        WeekSelectorHorizontalListView selector = activity.findViewById(R.id.week_selector_list);
        // One item's width, so a drag of -width moves the finger left by exactly one week.
        int width = (int) selector.getState().getItemWidth();

        drag(selector, -width);
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("The Night Shift"), 5000));
        assertEquals(activity.getString(R.string.next_week), pointedLabel(selector));
        assertTrue(!SideJobs.screenText(activity).contains("The Iron Meridian"));

        // From next week, two widths to the right lands one week before this one, which the
        // selector labels as last week.
        drag(selector, 2 * width);
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("Paper Moons"), 5000));
        assertEquals(activity.getString(R.string.last_week), pointedLabel(selector));
        assertTrue(!SideJobs.screenText(activity).contains("The Night Shift"));
    }
}
