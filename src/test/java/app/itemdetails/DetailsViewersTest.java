/*
 * Exercises two viewers that a title's details open. The first is the watched-events editor,
 * reached through the watched button in the toolbar. The second is the cover viewer, reached by
 * long-pressing the cover. The editor test adds an event, saves, and checks the stub service and
 * then the stored title; it then deletes the event and checks both again. The cover test checks
 * that the viewer opens on this title and fetches its medium front cover to a file.
 */
package app.itemdetails;

import static harness.App.texts;
import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.watchedevents.WatchedEventsEditorFragment;
import app.customization.MediaViewHolder;
import app.coverviewer.CoverViewerFragment;
import app.core.AppSettings;
import app.database.StorageManager;
import app.model.CoverInfo;
import app.settings.SettingKey;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.coverviewer.CoverViewerPagerItemView;
import harness.App;

/** The viewers and editors a title's details open from their own buttons and menu. */
@RunWith(RobolectricTestRunner.class)
public class DetailsViewersTest {

    @After
    public void leaveApp() {
        leave();
    }

    /**
     * Waits for the editor screen, then lays its list out at 480 by 800 so its rows are bound
     * before callers read holders by position.
     */
    private static RecyclerView editorList(MainActivity activity) {
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.WATCHED_EVENTS_EDITOR, 5000));
        RecyclerView list = ((WatchedEventsEditorFragment) activity.getCurrentFragment()).getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapWatched(MainActivity activity) {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The watched item has a custom action view, so its inner button is clicked directly.
        toolbar.getMenu().findItem(R.id.action_bar_btn_watched).getActionView().findViewById(R.id.button).performClick();
        settle();
    }

    @Test
    public void watchedEventsEditorAddsAnEventAndDeletesIt() {
        // Extended watched is stored as on before launch; this test expects the watched button to
        // open the editor screen.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean(SettingKey.EXTENDED_WATCHED.name(), true).commit();
        MainActivity activity = launchSynced("events", IRON_BLURAY);
        open(activity, IRON_BLURAY);
        tapWatched(activity);
        RecyclerView list = editorList(activity);
        // Two rows before any event; once one event is saved the editor shows three, so each event
        // adds one row.
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the first row adds a "watched by me" event, whose text is followed by " (".
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertTrue(texts(list).toString(), texts(list).toString().contains(activity.getString(R.string.watched_by_me) + " ("));
        tapToolbar(activity, R.id.action_bar_btn_done);
        // Done saves the event; the stub's watched list for this user must hold one entry.
        assertTrue(App.waitFor(() -> online("events", IRON_BLURAY).watched.size() == 1, 10000));
        awaitSync();
        // After the sync, the stored title must also hold exactly one event.
        assertEquals(1, DetailsEditorsTest.stored(IRON_BLURAY).getPeople().getWatchedEvents().size());

        tapWatched(activity);
        list = editorList(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        // The saved event is now row 0; its delete button asks for confirmation before removing
        // it.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        awaitAlert(activity.getString(R.string.delete_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Deleting takes the editor back to two rows before Done is tapped.
        assertEquals(2, list.getAdapter().getItemCount());
        tapToolbar(activity, R.id.action_bar_btn_done);
        assertTrue(App.waitFor(() -> online("events", IRON_BLURAY).watched.isEmpty(), 10000));
        awaitSync();
        assertEquals(0, DetailsEditorsTest.stored(IRON_BLURAY).getPeople().getWatchedEvents().size());
    }

    @Test
    public void aLongPressOnTheCoverOpensTheCoverViewerShowingThatTitlesCover() {
        MainActivity activity = launchSynced("cover", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        RecyclerView rv = recycler(details);
        rv.scrollToPosition(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        ((MediaViewHolder) rv.findViewHolderForAdapterPosition(0)).getFrontCover().performLongClick();
        settle();
        awaitAlert(activity.getString(R.string.cover_type_prompt)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.COVER_VIEWER, 5000));
        CoverViewerFragment viewer = (CoverViewerFragment) activity.getCurrentFragment();
        androidx.viewpager.widget.ViewPager pager = viewer.getView().findViewById(R.id.covers_view_pager);
        assertTrue(pager.getAdapter().getCount() >= 1);
        // The viewer's arguments name the current item by its server id.
        assertEquals(IRON_BLURAY, viewer.getExtraArgs().getString(CoverViewerFragment.SavedStateKey.CurrentItemId.name()));
        // full screen: the title's MEDIUM cover is fetched from the service and shown
        CoverViewerPagerItemView page = App.first(pager, CoverViewerPagerItemView.class);
        assertTrue(App.waitFor(() -> page.getCoverImageView().getDrawable() != null, 10000));
        // The cover shown must also exist as a file at the storage path for the title's medium
        // front cover.
        assertTrue(new File(StorageManager.INSTANCE.getCoverFilePath(IRON_BLURAY, CoverInfo.CoverSize.MEDIUM, CoverInfo.CoverSide.FRONT)).exists());
    }
}
