/*
 * Opens the persons list from the side menu on a collection seeded by
 * SideJobs.launchWithCollection. The tests then check the list, its Credits tab under both name
 * orders, a person's details and a search with no match. openPersons waits until the list fragment
 * shows a seeded name, so each test starts from a loaded list. The screen is read as joined text
 * and views are clicked by the text they show. Every test uses its own user name.
 */
package app.persons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.alvelor.mymoviesforandroidcore.ui.common.SearchViewWithoutSuggestions;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppSettings;
import app.settings.SettingKey;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The persons jobs, from the side menu's Persons item. */
@RunWith(RobolectricTestRunner.class)
public class PersonsJobsTest {

    /**
     * Returns only once the list fragment is current and a seeded person's name is on screen;
     * otherwise the assertion fails after 5 seconds.
     */
    private static MainActivity openPersons(String user) {
        MainActivity activity = SideJobs.launchWithCollection(user);
        activity.findViewById(R.id.drawer_item_persons).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof PersonListFragment
                && SideJobs.screenText(activity).contains("Ada Quill"), 5000));
        return activity;
    }

    @Test
    public void thePersonsListShowsThePeopleOfTheCollectionWithTheirCounts() {
        MainActivity activity = openPersons("persons1");
        String names = SideJobs.screenText(activity);
        for (String name : new String[]{"Ada Quill", "Marcus Vey", "Tomas Hale", "Ivo Brandt", "Lena Orsk"})
            assertTrue(names, names.contains(name));
        // the Credits tab orders by the number of titles and shows each count
        SideJobs.click(activity.getCurrentFragment().getView(), "Credits");
        // waitFor with a condition that never holds serves as a fixed 1.5-second pause while the
        // tab redraws; its false result is ignored.
        App.waitFor(() -> false, 1500);
        String counted = SideJobs.screenText(activity);
        // The pattern needs a standalone 2 somewhere on the screen: one seeded person is credited
        // on two titles. The \b boundaries keep a 12 or 20 from matching.
        assertTrue(counted, counted.indexOf("Ada Quill") >= 0 && counted.matches(".*\\b2\\b.*"));
    }

    @Test
    public void theCreditsTabListsTheMostCreditedFirstAlsoWithTheFirstLastNameOrder() {
        MainActivity activity = openPersons("persons4");
        // The name-order preference is written after the list is open but before Credits is
        // chosen. Even under this order, the person credited on two titles must come before a
        // person credited on one.
        AppSettings.getInstance().getDefaultSettings().edit().putString(SettingKey.PERSONS_SORT_ORDER.name(), "FIRST_LAST").commit();
        SideJobs.click(activity.getCurrentFragment().getView(), "Credits");
        App.waitFor(() -> false, 1500);
        String counted = SideJobs.screenText(activity);
        assertTrue(counted, counted.contains("Ivo Brandt") && counted.indexOf("Ada Quill") < counted.indexOf("Ivo Brandt"));
    }

    @Test
    public void aPersonsDetailsShowTheirTitlesAndBiography() {
        MainActivity activity = openPersons("persons2");
        // The name's text view is usually not clickable itself, so SideJobs.click climbs to its
        // clickable row.
        SideJobs.click(activity.getCurrentFragment().getView(), "Ada Quill");
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof TitledScreen
                && ((TitledScreen) activity.getCurrentFragment()).getScreen() == Screen.PERSON_DETAILS
                && SideJobs.screenText(activity).contains("places people leave behind"), 8000));
        String details = SideJobs.screenText(activity);
        // Only the titles this person is credited on may appear; the third seeded title, which has
        // other persons, must be absent.
        assertTrue(details, details.contains("The Iron Meridian") && details.contains("Harbour Lights"));
        assertTrue(details, !details.contains("Seven Bridges"));
    }

    @Test
    public void aSearchWithNoMatchShowsTheCodesMessage() {
        MainActivity activity = openPersons("persons3");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchViewWithoutSuggestions search = (SearchViewWithoutSuggestions) toolbar.getMenu().findItem(R.id.action_bar_btn_search).getActionView();
        // Passing false sets the query text without submitting it, so the list is expected to
        // filter as the text changes.
        search.setQuery("Nobody Atall", false);
        assertTrue(App.waitFor(() -> !SideJobs.screenText(activity).contains("Ada Quill"), 5000));
        // A short fixed pause after the names disappear, giving the empty-result message time to
        // show.
        App.waitFor(() -> false, 500);
        String screen = SideJobs.screenText(activity);
        // The expected text is the app's no_results string resource, so the check follows its
        // current wording.
        assertTrue(screen, screen.contains(activity.getString(R.string.no_results)));
    }
}
