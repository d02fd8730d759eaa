/*
 * Robolectric tests of the statistics screen: each opens it from the drawer, opens a chart by
 * tapping its label, and reads the pie chart's entries as a "label=count" string to compare with
 * the collection. Charts whose labels carry point thresholds show a locked message unless the
 * service has given the user a grace period, which launchInAGracePeriod writes into the service
 * stub's user record after launch. The @After step runs after each test, so the next one starts
 * with sync idle and the database closed.
 */
package statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import api.request.SyncManager;
import app.database.MovieDatabase;
import app.itemdetails.DetailsScreen;
import app.model.ItemColumn;
import app.model.MovieItem;
import app.model.WatchedEvent;
import app.persons.SideJobs;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The statistics jobs: the charts computed from the collection, and the lock rule. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

    /** Tests of this class share one process: each leaves the sync idle and the database closed for the next. */
    @After
    public void leave() {
        DetailsScreen.leave();
        // Sync must be idle, waiting up to 30 s, before the database is closed.
        App.waitFor(() -> !SyncManager.instance.isBusy(), 30000);
        MovieDatabase.instance.close();
    }

    private static MainActivity openStatistics(String user) {
        return openStatistics(SideJobs.launchWithCollection(user));
    }

    private static MainActivity openStatistics(MainActivity activity) {
        activity.findViewById(R.id.drawer_item_statistics).performClick();
        // Waits until the statistics fragment is shown and its list is drawn, detected by the Disc
        // formats label.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof StatisticsFragment
                && SideJobs.screenText(activity).contains("Disc formats"), 8000));
        return activity;
    }

    /** Launches with a collection for a user whom the service has given a day's grace period for the statistics. */
    private static MainActivity launchInAGracePeriod(String user) {
        App.service();
        MainActivity activity = SideJobs.launchWithCollection(user);
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The deadline is 86,400,000 ms (one day) after now, written in UTC with a 12-hour clock
        // and an AM/PM marker in US English, so it reads the same on any machine.
        App.service().user(user).gracePeriods.put("Android3Statistics", f.format(new java.util.Date(System.currentTimeMillis() + 86400000L)));
        return activity;
    }

    /** Opens a chart from the statistics list as a tap does; returns its popup. */
    private static View openChart(MainActivity activity, String label) {
        SideJobs.click(activity.getCurrentFragment().getView(), label);
        // Fixed 300 ms for the popup to open; latestWindow then returns the newest window, which
        // is the chart.
        App.waitFor(() -> false, 300);
        return SideJobs.latestWindow();
    }

    private static String slices(View dialog) {
        PieChart pie = dialog.findViewById(R.id.pie_chart);
        StringBuilder sb = new StringBuilder();
        for (PieEntry e : pie.getData().getDataSet().getEntries())
            sb.append(e.getLabel()).append('=').append((int) e.getValue()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void statisticsComputeTheMediaFormatsChartFromTheCollection() {
        MainActivity activity = openStatistics("stats1");
        String pie = slices(openChart(activity, "Media formats"));
        // Checks only that some slice counts 3 items.
        assertTrue(pie, pie.contains("=3"));
    }

    @Test
    public void chartsCountTheFormatsAndMoviesOfASyncedCollection() {
        MainActivity activity = DetailsScreen.launchSynced("stats4", DetailsScreen.IRON_BLURAY, DetailsScreen.HARBOUR_DVD);
        activity.findViewById(R.id.drawer_item_statistics).performClick();
        // Same wait as in openStatistics, written inline because this activity comes from a synced
        // launch.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof StatisticsFragment
                && SideJobs.screenText(activity).contains("Disc formats"), 8000));
        String discs = slices(openChart(activity, "Disc formats"));
        assertTrue(discs, discs.contains("Blu-ray=1") && discs.contains("DVD=1"));
        String media = slices(openChart(activity, "Media formats"));
        // The two synced items give 2 in both the Disc Title slice and the Movie slice.
        assertTrue(media, media.contains("Disc Title=2") && media.contains("Movie=2"));
    }

    @Test
    public void aChartAboveTheUsersPointsShowsTheLockedState() {
        MainActivity activity = openStatistics("stats2");
        String locked = String.join(" | ", App.texts(openChart(activity, "Media types (25, 250)")));
        // The locked text states the chart's thresholds, 25 a month or 250 a year, against the
        // user's points, here 0 and 0.
        assertTrue(locked, locked.contains("needs 25 points a month or 250 points a year. You have 0 this month and 0 this year."));
        // The chart itself stays hidden while the chart is locked.
        assertEquals(View.GONE, SideJobs.latestWindow().findViewById(R.id.pie_chart_container).getVisibility());
    }

    @Test
    public void aGracePeriodFromTheServiceUnlocksTheChartComputedFromTheCollection() {
        MainActivity activity = openStatistics(launchInAGracePeriod("stats3"));
        App.waitFor(() -> false, 1000);
        View chart = openChart(activity, "Media types (25, 250)");
        String pie = slices(chart);
        assertTrue(pie, pie.contains("Blu-ray=2") && pie.contains("DVD=1"));
    }

    /** The latest of two watches gives the year, and a rating of 9.6 is labelled 10, not 1. */
    @Test
    public void aTitleCountsInItsLatestWatchedYearAndARatingRoundedToTenIsLabelledTen() {
        MainActivity activity = openStatistics(launchInAGracePeriod("stats5"));
        App.waitFor(() -> false, 1000);
        MovieItem movie = new MovieItem("m-5");
        movie.setSortTitle("Heat");
        movie.setRating(9.6);
        // Two watched events, given in milliseconds; only the later one's year counts, which gives
        // "2024=1".
        for (long date : new long[] {1420070400000L, 1704067200000L}) { // 2015, 2024
            WatchedEvent seen = new WatchedEvent();
            seen.setDateTimestamp(date);
            movie.getPeople().getWatchedEvents().add(seen);
        }
        assertNull(movie.serialize(ItemColumn.Companion.movieColumns()));
        assertEquals("2024=1", slices(openChart(activity, "Last watched years (50, 500)")));
        RecyclerView list = activity.findViewById(R.id.statistics_charts_list);
        // The Ratings row may lie outside the rows the list has laid out; scrolling to its
        // position first lets the tap find its label.
        list.scrollToPosition(StatisticsCharts.StatisticsType.Ratings.ordinal());
        App.waitFor(() -> false, 300);
        assertEquals("10=1", slices(openChart(activity, "Ratings (50, 500)")));
    }
}
