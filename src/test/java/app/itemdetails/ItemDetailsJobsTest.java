/*
 * Robolectric tests that create an account, save titles through the model's own save, reload the
 * collection, open a title's details through the collection's click handler, and then check the
 * shown text and layout. launchWithTitles has to run first. It seeds the database and returns only
 * once MovieDatabase's listener holds every saved title. openFromCollection then takes a title id
 * from that same listener list and waits until the multiple-items details screen is current.
 * Assertions read the page's text through App.texts and find views by the text they show.
 */
package app.itemdetails;

import static harness.App.texts;
import static app.itemdetails.DetailsScreen.findPager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionFragment;
import app.core.AppSettings;
import app.database.MovieDatabase;
import app.model.Disc;
import app.model.OwnershipStatus;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The details jobs: a title opened from the collection, and the editors reached from its details. */
@RunWith(RobolectricTestRunner.class)
public class ItemDetailsJobsTest {

    /**
     * Returns only after the listener's title list holds exactly titles.length entries, so callers
     * can index into it. Ids follow the argument order: the first title gets "T1000", the second
     * "T1001", and so on.
     */
    static MainActivity launchWithTitles(String user, String... titles) {
        App.createAccount(user);
        // The user's chosen collection view: the list.
        AppSettings.getInstance().setCollectionViewType(CollectionFragment.CollectionViewType.LIST);
        MainActivity activity = App.launch();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        // The titles are stored as the sync stores them: through the model's own save.
        for (int i = 0; i < titles.length; i++) {
            Disc disc = new Disc("T" + (1000 + i));
            disc.setTitle(titles[i]);
            disc.setMediaType("DVD");
            disc.getPeople().setGroup(OwnershipStatus.OWNED_FOR_KEEPS);
            disc.saveToDatabase();
        }
        // As after a sync: the collection reloads its list.
        MovieDatabase.INSTANCE.loadDatabase(activity, "");
        // The wait needs the size to equal titles.length exactly, so it succeeds only when the
        // account's collection holds just these titles.
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getTitles().size() == titles.length, 5000);
        return activity;
    }

    /**
     * Returns null when the current fragment is not a TitledScreen, so a comparison with a Screen
     * value fails rather than throwing.
     */
    static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    /** Opens the first title as a tap on its collection row does. */
    static ItemDetailsFragment openFromCollection(MainActivity activity, int index) {
        // The cast on the next line depends on this wait; if the collection never becomes current,
        // the cast throws ClassCastException.
        App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment, 3000);
        CollectionFragment collection = (CollectionFragment) activity.getCurrentFragment();
        // index must stay below the listener's title count; this wait gives the reloaded list time
        // to reach that size.
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getTitles().size() > index, 5000);
        String id = MovieDatabase.INSTANCE.dbListener.getTitles().get(index);
        // Goes through the fragment's own click handler with the title id rather than tapping a
        // row view.
        collection.onItemClicked(id);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, 3000));
        return (ItemDetailsFragment) activity.getCurrentFragment();
    }

    @Test
    public void aTitleOpenedFromTheCollectionShowsItsFieldsAndPagesToTheNext() {
        MainActivity activity = launchWithTitles("pager", "Alien", "Brazil");
        ItemDetailsFragment details = openFromCollection(activity, 0);
        // This wait's result is ignored; the assertion on the next line is what fails when the
        // title never shows.
        App.waitFor(() -> texts(details.getView()).toString().contains("Alien"), 5000);
        assertTrue(texts(details.getView()).toString().contains("Alien"));

        ViewPager pager = findPager(details.getView());
        // Two saved titles give two pages, so page 1 should show the second title's text.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertTrue(App.waitFor(() -> texts(details.getView()).toString().contains("Brazil"), 5000));
    }

    @Test
    public void theDetailsListFillsThePageWithTheTitleAtItsHeadAndNoConfiguringButtons() {
        MainActivity activity = launchWithTitles("page", "Alien");
        ItemDetailsFragment details = openFromCollection(activity, 0);
        // Here contains is called on the collection of texts itself, so "Alien" has to be the
        // whole text of one view, unlike the substring check on toString() in the other test.
        assertTrue(App.waitFor(() -> texts(details.getView()).contains("Alien"), 5000));
        View page = details.getView();
        assertNull(App.find(page, "Configuring add"));
        assertNull(App.find(page, "Configuring reset to defaults"));
        RecyclerView list = App.first(page, RecyclerView.class);
        // The list's height is polled until layout has made it as tall as the whole page.
        assertTrue(App.waitFor(() -> list.getHeight() == page.getHeight(), 5000));
        // The title heads the list, on screen.
        assertTrue(App.find(list.getChildAt(0), "Alien").getGlobalVisibleRect(new android.graphics.Rect()));
    }
}
