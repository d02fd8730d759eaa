/*
 * Launches the collection under different screen qualifiers and checks which collection view class
 * fills the fragment's container. Views are switched through the menu on a phone and through the
 * toolbar button on a tablet. collectionView reads the container's first child, and showsAll polls
 * that child together with the shown text. coverIds walks the view tree for string tags, which the
 * split-view and flow checks use instead of text. The last case drives the activity controller
 * through a pause and resume to check that the split view keeps the chosen title.
 */
package app.collection;

import static app.collection.CollectionScreen.launchWithTitles;
import static app.collection.CollectionScreen.shown;
import static app.collection.CollectionScreen.startWithTitles;
import static app.collection.CollectionScreen.tapMenu;
import static app.collection.CollectionScreen.tapToolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionFragment.CollectionViewType;
import app.core.AppSettings;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.collection.flow.CollectionFlowView;
import dk.alvelor.mymoviesforandroidcore.ui.collection.list.CollectionListView;
import dk.alvelor.mymoviesforandroidcore.ui.collection.split.CollectionSplitView;
import dk.alvelor.mymoviesforandroidcore.ui.collection.wall.CollectionWallView;
import dk.alvelor.mymoviesforandroidcore.ui.common.HorizontalListView;
import harness.App;

/** The collection shown as list, wall, big list, split view (tablet) and flow (phone turned). */
@RunWith(RobolectricTestRunner.class)
public class CollectionViewsTest {

    /**
     * Returns null while the container is still empty, so polling callers retry instead of
     * failing.
     */
    private static View collectionView(MainActivity activity) {
        ViewGroup container = activity.getCurrentFragment().getView().findViewById(R.id.collection_view_container);
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    private static boolean showsAll(MainActivity activity, Class<?> viewClass, String... titles) {
        // Polls for up to 5000 ms until both the view class and every given title match.
        return App.waitFor(() -> viewClass.isInstance(collectionView(activity))
                && shown(activity).containsAll(List.of(titles)), 5000);
    }

    /** The ids that the shown covers (and the split view's details pane) are tagged with. */
    private static List<Object> coverIds(View view) {
        // Depth-first: a view's own String tag is added before its children's tags, and tags of
        // any other type are skipped.
        List<Object> out = new ArrayList<>();
        if (view.getTag() instanceof String)
            out.add(view.getTag());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(coverIds(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void onAPhoneTheMenuSwitchesBetweenListAndWall() {
        // h900dp gives a tall phone screen, where the change-view menu item toggles between list
        // and wall.
        MainActivity activity = launchWithTitles("views", CollectionViewType.LIST, "Alien", "Brazil");
        assertTrue(showsAll(activity, CollectionListView.class, "Alien", "Brazil"));

        tapMenu(activity, R.id.menu_item_change_view);
        assertEquals(CollectionViewType.WALL, AppSettings.getInstance().getCollectionViewType());
        assertTrue(showsAll(activity, CollectionWallView.class, "Alien", "Brazil"));

        // A second tap goes back from wall to list.
        tapMenu(activity, R.id.menu_item_change_view);
        assertTrue(showsAll(activity, CollectionListView.class, "Alien", "Brazil"));
    }

    @Test
    public void aListRowShowingNotesStillShowsItsOtherFieldsWhenTheTitleHasNoNotes() {
        // The setup runs per title. Besides the year, it sets the LowerRow2 preference to Notes,
        // so the row's lower line asks for notes the title does not have. The test passes if the
        // year still shows within 3000 ms.
        MainActivity activity = launchWithTitles("notes", CollectionViewType.LIST, (i, disc) -> {
            disc.setProductionYear(1979);
            AppSettings.getInstance().getDefaultPreferences().edit().putString("LowerRow2", "Notes").commit();
        }, "Alien");
        assertTrue(shown(activity).toString(), App.waitFor(() -> shown(activity).contains("1979"), 3000));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheViewButtonCyclesBigListSplitViewAndWall() {
        // On this large landscape tablet, each toolbar tap moves on one view: list, then big list,
        // then split screen, then wall. The big list is still drawn by CollectionListView.
        MainActivity activity = launchWithTitles("tablet", CollectionViewType.LIST, "Alien", "Brazil");
        assertTrue(showsAll(activity, CollectionListView.class, "Alien", "Brazil"));

        tapToolbar(activity, R.id.action_bar_btn_change_view);
        assertEquals(CollectionViewType.TABLET_BIG_LIST, AppSettings.getInstance().getCollectionViewType());
        assertTrue(showsAll(activity, CollectionListView.class, "Alien", "Brazil"));

        tapToolbar(activity, R.id.action_bar_btn_change_view);
        assertEquals(CollectionViewType.TABLET_SPLIT_SCREEN, AppSettings.getInstance().getCollectionViewType());
        // The covers strip holds both titles; the details pane beside it shows the first one.
        assertTrue(App.waitFor(() -> collectionView(activity) instanceof CollectionSplitView
                && coverIds(collectionView(activity)).containsAll(List.of("T1000", "T1001")), 5000));
        // The first title, Alien, carries the tag T1000, and Brazil carries T1001.
        ViewGroup details = collectionView(activity).findViewById(R.id.item_details_container);
        assertEquals("T1000", details.getChildAt(0).getTag());

        tapToolbar(activity, R.id.action_bar_btn_change_view);
        assertTrue(showsAll(activity, CollectionWallView.class, "Alien", "Brazil"));
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhoneTurnedSideways_showsTheTitlesFlow() {
        // The land qualifier without a large width gives a phone turned sideways, where the flow
        // view is expected even though LIST is the saved type.
        MainActivity activity = launchWithTitles("flow", CollectionViewType.LIST, "Alien", "Brazil");
        // The flow shows the titles' covers, each tagged with its title's id.
        assertTrue(App.waitFor(() -> collectionView(activity) instanceof CollectionFlowView
                && coverIds(collectionView(activity)).containsAll(List.of("T1000", "T1001")), 5000));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theSplitViewKeepsTheTappedTitleWhenTheAppComesBack() {
        // startWithTitles hands back the controller so the activity's lifecycle can be driven
        // later; the per-title setup does nothing here.
        ActivityController<MainActivity> controller = startWithTitles("split-keep", CollectionViewType.TABLET_SPLIT_SCREEN,
                (i, disc) -> { }, "Alien", "Brazil");
        MainActivity activity = controller.get();
        assertTrue(App.waitFor(() -> collectionView(activity) instanceof CollectionSplitView
                && coverIds(collectionView(activity)).containsAll(List.of("T1000", "T1001")), 5000));

        // A tap on Brazil's cover in the strip shows Brazil in the details pane.
        HorizontalListView strip = collectionView(activity).findViewById(R.id.items_flow_for_split_view);
        View cover = strip.findViewWithTag("T1001");
        // Aims at the middle of Brazil's cover, in the strip's coordinates.
        float x = cover.getLeft() + cover.getWidth() / 2f, y = cover.getTop() + cover.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the same spot make a tap that goes through
        // the strip's own touch handling.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ViewGroup details = collectionView(activity).findViewById(R.id.item_details_container);
        assertTrue(App.waitFor(() -> "T1001".equals(details.getChildAt(0).getTag()), 3000));

        // The user switches to another app and back: Brazil is still the one shown.
        controller.pause().resume();
        // The condition is never true, so this only lets 300 ms pass for pending work after the
        // resume; its result is ignored.
        App.waitFor(() -> false, 300);
        // The container is looked up again because the view may have been rebuilt on resume.
        ViewGroup shownDetails = collectionView(activity).findViewById(R.id.item_details_container);
        assertEquals("T1001", shownDetails.getChildAt(0).getTag());
    }
}
