package app.collection;

import static harness.App.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.database.SectionIndex;
import app.model.Disc;
import app.model.OwnershipStatus;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** What the collection tests do as a user: start with titles, open the toolbar's menus, read the screen. */
final class CollectionScreen {
    private CollectionScreen() {
    }

    /** A signed-in user whose collection holds the given titles (stored through the model's own save). */
    static MainActivity launchWithTitles(String user, CollectionFragment.CollectionViewType viewType, String... titles) {
        return launchWithTitles(user, viewType, (i, disc) -> { }, titles);
    }

    /** As above; each disc is handed to more (with its index) before it is saved. */
    static MainActivity launchWithTitles(String user, CollectionFragment.CollectionViewType viewType,
                                         BiConsumer<Integer, Disc> more, String... titles) {
        return startWithTitles(user, viewType, more, titles).get();
    }

    /** As above, keeping the activity's controller, for a test that pauses or turns it. */
    static ActivityController<MainActivity> startWithTitles(String user, CollectionFragment.CollectionViewType viewType,
                                                            BiConsumer<Integer, Disc> more, String... titles) {
        App.createAccount(user);
        AppSettings.getInstance().setCollectionViewType(viewType);
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        for (int i = 0; i < titles.length; i++) {
            Disc disc = new Disc("T" + (1000 + i));
            disc.setTitle(titles[i]);
            disc.setMediaType("DVD");
            disc.getPeople().setGroup(OwnershipStatus.OWNED_FOR_KEEPS);
            more.accept(i, disc);
            disc.saveToDatabase();
        }
        MovieDatabase.INSTANCE.loadDatabase(activity, "");
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getTitles().size() == titles.length, 5000);
        App.waitFor(() -> shown(activity).containsAll(List.of(titles)), 3000);
        return controller;
    }

    /** The titles of the listed ids, in the list's order. */
    static List<String> listedTitles() {
        List<String> out = new ArrayList<>();
        for (SectionIndex.SectionItem item : MovieDatabase.INSTANCE.dbListener.getFilteredItems())
            out.add(item.getTitle());
        return out;
    }

    /** The texts the current screen shows. */
    static List<String> shown(MainActivity activity) {
        return activity.getCurrentFragment() == null ? new ArrayList<>() : texts(activity.getCurrentFragment().getView());
    }

    /** Taps a toolbar action (the overflow button, groups, change view). */
    static void tapToolbar(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        App.waitFor(() -> false, 100);
    }

    /** Opens the toolbar's overflow popup and taps the entry with the given id. */
    static void tapMenu(MainActivity activity, int entryId) {
        tapToolbar(activity, R.id.action_bar_btn_overflow_menu);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entryId).performClick();
        App.waitFor(() -> false, 100);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the action, then waits until the collection has been loaded again. */
    static void reloadAfter(Runnable action) {
        SectionIndex before = MovieDatabase.INSTANCE.dbListener;
        action.run();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener != before
                && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
    }

    /** The first ListView in the view tree. */
    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
