package app.releases;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import app.persons.SideJobs;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** Issue 12's releases job: the titles of the week the selector points at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleasesJobsTest {

    @Test
    public void releasesShowTheTitlesOfThePointedWeek() {
        MainActivity activity = SideJobs.launchWithCollection("releases1");
        activity.findViewById(R.id.drawer_item_releases).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof ReleasesListFragment, 3000));
        // the selector starts on this week, whose US release is The Iron Meridian
        assertTrue(App.waitFor(() -> SideJobs.screenText(activity).contains("The Iron Meridian"), 5000));
        assertTrue(!SideJobs.screenText(activity).contains("Paper Moons"));
    }
}
