/*
 * Robolectric tests for three details-screen jobs: picking a type for the movie connected to a
 * disc, rearranging the details layout, and refusing an empty collection number. The layout test
 * drives the edit mode of ItemDetailsAdapter without real touches. gestures pulls the
 * ItemTouchHelper.Callback out of the enclosing ItemDetailsPagerItemView by reflection, and holder
 * lays out and returns the row for a field or a section. swipe and drag then call the callback's
 * onSwiped and onMove as a finished gesture would. Results are checked in the adapter's rows and
 * section order and in the strings kept in the app preferences.
 */
package app.itemdetails;

import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.customization.DetailField;
import app.customization.DetailsCustomization.DetailsField;
import app.customization.DetailsCustomization.DetailsSection;
import app.customization.ItemDetailsAdapter;
import app.customization.SectionItem;
import app.typeeditor.TypeEditorFragment;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.collectionitemdetails.itemdetailsview.ItemDetailsPagerItemView;
import harness.App;

/** A movie's type, the details layout the user configures, and an empty collection number. */
@RunWith(RobolectricTestRunner.class)
public class DetailsLayoutJobsTest {
    /**
     * Id of the movie connected to the disc title; the movie's details, stored item and online
     * record are all looked up by it.
     */
    private static final String IRON_MOVIE = "6f1c2a10-0001-4000-8000-000000000001";

    @After
    public void leaveApp() {
        // Runs after each test, including failed ones, so whatever leave tears down does not reach
        // the next test.
        leave();
    }

    @Test
    public void aTypePickedForTheConnectedMovieIsSavedLocallyAndOnline() {
        // The user also owns the disc's movie on its own, so the movie has personal data (and a Type row).
        App.createAccount("type");
        // The request posts a PersonalData body in the Owned group; if it fails, getError becomes
        // the assertion message.
        ApiRequest addMovie = new ApiRequest(ServiceCommand.PostAddMovieToUserCollectionExtended);
        addMovie.addParam("movieid", IRON_MOVIE);
        addMovie.post("<PersonalData><Group>Owned</Group></PersonalData>");
        assertTrue(addMovie.getError(), addMovie.isSuccessful());
        MainActivity activity = launchSynced("type", IRON_BLURAY);
        ItemDetailsFragment disc = open(activity, IRON_BLURAY);
        // Tapping the connected-movie row opens the movie's own details, where the Type row is.
        tapField(disc, DetailsField.CONNECTED_MOVIE_ITEM);
        ItemDetailsFragment movie = awaitDetails(activity, IRON_MOVIE);
        tapField(movie, DetailsField.PERSONAL_TYPE);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MOVIE_AND_SERIES_TYPE_EDITOR, 5000));
        TypeEditorFragment editor = (TypeEditorFragment) activity.getCurrentFragment();
        // The editor screen can be current before its list has an adapter, so the adapter is
        // polled for up to eight seconds before the list is laid out and its text clicked.
        assertTrue(App.waitFor(() -> editor.getRecyclerView().getAdapter() != null, 8000));
        RecyclerView list = editor.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        clickText(list, "Netflix");
        awaitSync();

        assertEquals("Netflix", DetailsEditorsTest.stored(IRON_MOVIE).getPeople().getType());
        assertTrue(App.waitFor(() -> "Netflix".equals(online("type", IRON_MOVIE).personal.get("Type")), 10000));
    }

    @Test
    public void aHiddenFieldAndMovedFieldAndSectionShowInTheDetailsAndAreKept() throws Exception {
        MainActivity activity = launchSynced("layout", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        // Both the barcode and the genres show before any change, so the barcode's later absence
        // shows the swipe removed it.
        assertTrue(listText(details), listText(details).contains("883929000011") && listText(details).contains("Action, Sci-Fi"));
        tapMenu(activity, R.id.menu_item_configure);
        // The configure menu opens a chooser; picking the fields-order entry puts the adapter into
        // editing mode.
        clickText(alert().getWindow().getDecorView(), activity.getString(R.string.fields_order));
        ItemDetailsAdapter adapter = (ItemDetailsAdapter) recycler(details).getAdapter();
        assertTrue(adapter.isEditing());

        // The user swipes the barcode row away and drags the running time above the genres.
        swipe(details, DetailsField.BARCODE);
        drag(details, DetailsField.RUNNING_TIME, DetailsField.GENRES);
        tapToolbar(activity, R.id.action_bar_btn_done);

        // The adapter is read from the list again after Done rather than reusing the earlier
        // reference.
        adapter = (ItemDetailsAdapter) recycler(details).getAdapter();
        assertFalse(adapter.isEditing());
        // Only DetailField rows are collected, so section titles don't count when checking that
        // running time sits directly before genres.
        List<DetailsField> shown = new ArrayList<>();
        for (Object row : adapter.getRows())
            if (row instanceof DetailField)
                shown.add(((DetailField) row).getFieldType());
        assertFalse(shown.contains(DetailsField.BARCODE));
        assertTrue(shown.toString(), shown.contains(DetailsField.GENRES) && shown.indexOf(DetailsField.RUNNING_TIME) == shown.indexOf(DetailsField.GENRES) - 1);
        assertFalse(listText(details).contains("883929000011"));
        // The field order is kept as text under DiscDetailsCustomizationFields; the moved pair
        // must appear as RUNNING_TIME,GENRES and the swiped field must be absent.
        String kept = AppSettings.getInstance().getPreferences().getString("DiscDetailsCustomizationFields", "");
        assertTrue(kept, kept.contains("RUNNING_TIME,GENRES") && !kept.contains("BARCODE"));

        // Then the description section is dragged above the details section.
        tapMenu(activity, R.id.menu_item_configure);
        clickText(alert().getWindow().getDecorView(), activity.getString(R.string.sections_order));
        // Sections use the same drag helper with DetailsSection values, which holder matches
        // against SectionItem rows.
        drag(details, DetailsSection.DESCRIPTION, DetailsSection.DETAILS);
        tapToolbar(activity, R.id.action_bar_btn_done);
        List<DetailsSection> sections = ((ItemDetailsAdapter) recycler(details).getAdapter()).getSectionOrder();
        assertTrue(sections.toString(), sections.indexOf(DetailsSection.DESCRIPTION) == sections.indexOf(DetailsSection.DETAILS) - 1);
        kept = AppSettings.getInstance().getPreferences().getString("DiscDetailsCustomizationSections", "");
        assertTrue(kept, kept.contains("DESCRIPTION,DETAILS"));
    }

    /** The touch callback the details page hands its ItemTouchHelper: what a finished swipe or drag reports. */
    private static ItemTouchHelper.Callback gestures(ItemDetailsFragment details) throws Exception {
        // Climbs the parents from the list up to the pager page that owns it; touchCallback is a
        // private field read by reflection, so renaming it breaks this helper only at run time.
        View page = recycler(details);
        while (!(page instanceof ItemDetailsPagerItemView))
            page = (View) page.getParent();
        Field f = ItemDetailsPagerItemView.class.getDeclaredField("touchCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(page);
    }

    /** The shown row of a field or of a section title, laid out. */
    private static RecyclerView.ViewHolder holder(ItemDetailsFragment details, Object kind) {
        RecyclerView rv = recycler(details);
        List<?> rows = ((ItemDetailsAdapter) rv.getAdapter()).getRows();
        // A row matches when it is a DetailField of that field type or a SectionItem of that
        // section type, compared by identity with ==.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) instanceof DetailField ? ((DetailField) rows.get(i)).getFieldType() == kind
                    : rows.get(i) instanceof SectionItem && ((SectionItem) rows.get(i)).getSectionType() == kind) {
                // Scrolling to the row and laying out at 480 by 800 binds it, so
                // findViewHolderForAdapterPosition can return its holder.
                rv.scrollToPosition(i);
                rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 480, 800);
                return rv.findViewHolderForAdapterPosition(i);
            }
        // A kind with no row fails the test with its name.
        throw new AssertionError("no row " + kind);
    }

    private static void swipe(ItemDetailsFragment details, Object kind) throws Exception {
        RecyclerView.ViewHolder h = holder(details, kind);
        ItemTouchHelper.Callback callback = gestures(details);
        // Non-zero movement flags show the row can be moved in the current mode; onSwiped is then
        // called with START as a swipe toward the start edge, and settle lets the removal run.
        assertTrue(callback.getMovementFlags(recycler(details), h) != 0);
        callback.onSwiped(h, ItemTouchHelper.START);
        settle();
    }

    /** Drags the row up, one row at a time, until it stands where the other row stood. */
    private static void drag(ItemDetailsFragment details, Object kind, Object onto) throws Exception {
        ItemTouchHelper.Callback callback = gestures(details);
        int target = holder(details, onto).getAdapterPosition();
        RecyclerView.ViewHolder source = holder(details, kind);
        // The target position is read once, before any move. Each step swaps the source with the
        // row just above it, asserts the callback accepted the swap, and finds the source again
        // after settle because its position has changed. For example, with target 4 and the source
        // at 6, two moves bring it to 4 and the loop stops. A source already at or above the
        // target is not moved.
        while (source.getAdapterPosition() > target) {
            RecyclerView.ViewHolder above = recycler(details).findViewHolderForAdapterPosition(source.getAdapterPosition() - 1);
            assertTrue(callback.onMove(recycler(details), source, above));
            settle();
            source = holder(details, kind);
        }
    }

    @Test
    public void anEmptyCollectionNumberShowsTheFillAllFieldsMessage() {
        MainActivity activity = launchSynced("number", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapField(details, DetailsField.PERSONAL_COLLECTION_NUMBER);
        android.app.AlertDialog dialog = awaitAlert(activity.getString(R.string.collection_number));
        ((EditText) dialog.findViewById(R.id.value)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAlert(activity.getString(R.string.fill_all_fields));
        // The fill-all-fields alert must come up while the number dialog stays open.
        assertTrue(dialog.isShowing());
    }
}
