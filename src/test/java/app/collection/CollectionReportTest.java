/*
 * Checks that the PDF report action sends the selected titles to the report site. The test points
 * the report site setting at this machine, launches with three titles and selects the first and
 * third by long presses. It then follows the menu's report intent into CreatePDFReportActivity and
 * reads the URL and POST body that the PostRecordingWebView shadow recorded. The system property
 * it sets is cleared after each test.
 */
package app.collection;

import static app.collection.CollectionScreen.findList;
import static app.collection.CollectionScreen.launchWithTitles;
import static app.collection.CollectionScreen.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.collection.CollectionFragment.CollectionViewType;
import app.core.SupportUrls;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.CreatePDFReportActivity;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The PDF report of the selected titles, posted to the report site (pointed at this machine). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class CollectionReportTest {

    @After
    public void forgetReportSite() {
        // Clearing the property keeps the report site setting from reaching later tests run in the
        // same JVM.
        System.clearProperty(SupportUrls.BASE_URL_SETTING);
    }

    @Test
    public void thePdfReportPostsTheSelectedTitlesToTheReportSite() {
        // The setting is in place before the activity starts and is cleared again by
        // forgetReportSite.
        System.setProperty(SupportUrls.BASE_URL_SETTING, "http://127.0.0.1:9");
        // The discs are saved as T1000, T1001 and T1002, in the order the titles are given.
        MainActivity activity = launchWithTitles("reporter", CollectionViewType.LIST, "Alien", "Brazil", "Casablanca");
        ListView list = findList(activity.getCurrentFragment().getView());
        // Long presses select Alien and Casablanca, saved as T1000 and T1002.
        for (int position : new int[]{0, 2})
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        // The condition never holds, so this is a pause for the selection to be registered.
        App.waitFor(() -> false, 200);

        tapMenu(activity, R.id.menu_item_pdf_report);
        // Robolectric only records a started activity, so the test takes the intent and builds the
        // activity from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatePDFReportActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume, which is where the report's
        // POST is recorded by the shadow.
        Robolectric.buildActivity(CreatePDFReportActivity.class, started).setup();

        // The URL must start with the configured site's login path with the user's name in its
        // query.
        assertTrue(PostRecordingWebView.postedUrl, PostRecordingWebView.postedUrl.startsWith("http://127.0.0.1:9/report/users/login?username=reporter&password=secret&"));
        String body = new String(PostRecordingWebView.postedData, StandardCharsets.UTF_8);
        // The ids lie between "ItemIds=" and "&SortBy=" and are URL-decoded before splitting;
        // "T1000;T1002" yields both ids.
        String ids = URLDecoder.decode(body.substring("ItemIds=".length(), body.indexOf("&SortBy=")), StandardCharsets.UTF_8);
        // Compared as sets, so the order the ids are sent in does not matter.
        assertEquals(body, Set.of("T1000", "T1002"), new HashSet<>(Arrays.asList(ids.split(";"))));
        // The body ends with the title sort in ascending order.
        assertTrue(body, body.endsWith("&SortBy=TITLE&SortDirection=ASCENDING"));
    }
}
