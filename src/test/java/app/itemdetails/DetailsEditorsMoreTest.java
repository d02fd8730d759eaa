/*
 * Robolectric tests that drive three more personal-data editors opened from a disc title's details
 * (categories, purchase place and notes), plus a duplicate-category case. Each test opens the
 * details, taps a field row and waits with App.waitFor for the editor screen. It then fills the
 * editor, confirms with the toolbar Done button and waits for sync. Finally it checks the value
 * locally through DetailsEditorsTest.stored and in the record that online returns for the same
 * account name given to launchSynced. Two helpers find rows in lists that Robolectric does not lay
 * out on its own, by measuring and laying them out at a fixed 480 by 800 size first.
 */
package app.itemdetails;

import static app.itemdetails.DetailsEditorsTest.stored;
import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.customization.DetailsCustomization.DetailsField;
import app.details.ChangedFieldsCodec.PersonalDataField;
import app.details.FieldRow;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** More editors reached from a title's details, each saved locally and sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class DetailsEditorsMoreTest {

    @After
    public void leaveApp() {
        // Runs after each test, including failed ones, so whatever leave tears down is not carried
        // into the next test.
        leave();
    }

    @Test
    public void aCategoryAddedInTheCategoriesEditorIsAssignedLocallyAndOnline() {
        MainActivity activity = launchSynced("cats", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapField(details, DetailsField.PERSONAL_CATEGORIES);
        // Waiting only for the screen is not enough: the add row exists only once the list is
        // bound, so the poll also needs lastRow to return a view.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.CATEGORIES_EDITOR && lastRow(activity) != null, 5000));
        lastRow(activity).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.ADD_CATEGORY, 5000));
        ((EditText) activity.findViewById(R.id.category_name)).setText("Favourites");
        tapToolbar(activity, R.id.action_bar_btn_done);
        // Passing screenText as the message puts the current screen's text in the failure report
        // if Favourites never shows in the list.
        assertTrue(screenText(activity), App.waitFor(() -> screenOf(activity) == Screen.CATEGORIES_EDITOR && screenText(activity).contains("Favourites"), 5000));
        // The first Done only saved the new category and returned to the categories editor, so
        // Done is tapped again there before the sync is awaited.
        tapToolbar(activity, R.id.action_bar_btn_done);
        awaitSync();

        assertTrue(stored(IRON_BLURAY).getPeople().getCategories().contains("Favourites"));
        // String.valueOf turns a null categories value into the text null, so contains keeps
        // returning false while polling instead of throwing.
        assertTrue(App.waitFor(() -> String.valueOf(online("cats", IRON_BLURAY).categories).contains("Favourites"), 5000));
    }

    @Test
    public void aPurchasePlaceEnteredInThePurchaseEditorIsSavedLocallyAndOnline() {
        MainActivity activity = launchSynced("buy", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapField(details, DetailsField.PERSONAL_PURCHASED);
        // The screen and its place row are awaited together, because tagged returns null until the
        // row is bound.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.PURCHASE_DETAILS_EDITOR && tagged(activity, PersonalDataField.PURCHASE_PLACE) != null, 5000));
        tagged(activity, PersonalDataField.PURCHASE_PLACE).performClick();
        // The dialog is found by its title string, and the first EditText in its view tree is
        // taken as the place field.
        android.app.AlertDialog dialog = awaitAlert(activity.getString(R.string.place));
        all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Corner Shop");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        tapToolbar(activity, R.id.action_bar_btn_done);
        awaitSync();

        assertEquals("Corner Shop", stored(IRON_BLURAY).getPeople().getPurchasePlace());
        // The service's personal data is a map keyed by field name, here PurchasePlace; the map
        // itself is the failure message.
        assertTrue(String.valueOf(online("buy", IRON_BLURAY).personal), App.waitFor(() -> "Corner Shop".equals(online("buy", IRON_BLURAY).personal.get("PurchasePlace")), 5000));
    }

    @Test
    public void notesTypedForOneTitleAreSavedLocallyAndOnline() {
        MainActivity activity = launchSynced("notes", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapField(details, DetailsField.PERSONAL_NOTES);
        // Notes are edited on the generic EDIT_TEXT screen, whose single field is R.id.edit_text.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.EDIT_TEXT, 5000));
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Watch with Kim");
        tapToolbar(activity, R.id.action_bar_btn_done);
        awaitSync();

        assertEquals("Watch with Kim", stored(IRON_BLURAY).getPeople().getNotes());
        assertTrue(String.valueOf(online("notes", IRON_BLURAY).personal), App.waitFor(() -> "Watch with Kim".equals(online("notes", IRON_BLURAY).personal.get("Notes")), 5000));
    }

    /** The row of the current screen's list whose tag is the purchase editor's row of the given field. */
    private static android.view.View tagged(MainActivity activity, PersonalDataField field) {
        // Returns null while the fragment has no view yet, which the caller's waitFor treats as
        // not ready and polls again.
        android.view.View root = activity.getCurrentFragment().getView();
        if (root == null)
            return null;
        // Measuring and laying out each list binds its visible rows; without this Robolectric
        // leaves the lists without child views, and no tagged row can be found.
        for (androidx.recyclerview.widget.RecyclerView list : all(root, androidx.recyclerview.widget.RecyclerView.class)) {
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        // Every view under the fragment is scanned, not only list rows; the first one whose tag is
        // a FieldRow of the requested field type wins.
        for (android.view.View v : all(root, android.view.View.class))
            if (v.getTag() instanceof FieldRow && ((FieldRow) v.getTag()).getFieldType() == field)
                return v;
        return null;
    }

    @Test
    public void addingACategoryTheTitleAlreadyHasShowsTheAlreadyAssignedMessage() {
        MainActivity activity = launchSynced("dup", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapField(details, DetailsField.PERSONAL_CATEGORIES);
        // The same name is added twice: the first pass returns to the categories editor as in the
        // first test, and the second Done has to be refused.
        for (int i = 0; i < 2; i++) {
            assertTrue(App.waitFor(() -> screenOf(activity) == Screen.CATEGORIES_EDITOR && lastRow(activity) != null, 5000));
            lastRow(activity).performClick();
            assertTrue(App.waitFor(() -> screenOf(activity) == Screen.ADD_CATEGORY, 5000));
            ((EditText) activity.findViewById(R.id.category_name)).setText("Favourites");
            tapToolbar(activity, R.id.action_bar_btn_done);
        }
        // The refusal is an alert with the already-assigned message, and the user stays on the
        // add-category screen instead of going back to the editor.
        awaitAlert(activity.getString(R.string.category_already_assigned));
        assertEquals(Screen.ADD_CATEGORY, screenOf(activity));
    }

    /** The last row of the list the current screen shows (the categories editor's "add" row). */
    private static android.view.View lastRow(MainActivity activity) {
        // Null while the fragment has no view or the list has no adapter, so polling callers
        // simply keep waiting.
        androidx.recyclerview.widget.RecyclerView list = activity.getCurrentFragment().getView() == null ? null
                : activity.getCurrentFragment().getView().findViewById(R.id.list);
        if (list == null || list.getAdapter() == null)
            return null;
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolling to the last position before layout makes that row one of the bound rows; in a
        // list taller than 800 pixels it would otherwise have no holder.
        list.scrollToPosition(last);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition only sees bound rows, so a missing holder is passed on
        // as null for the caller to retry.
        androidx.recyclerview.widget.RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(last);
        return h == null ? null : h.itemView;
    }
}
