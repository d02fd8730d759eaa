/*
 * Robolectric tests for the personal-data edits on a disc title's details: location, notes after
 * Back, personal rating, lending and return, the toolbar watched toggle, and delete. Each test
 * launches the app with a named account and its titles, then opens the details. It makes the edit
 * through a row dialog, the overflow menu or the toolbar, and waits for sync. It then compares the
 * local item from stored with the record that online returns for that account name. stored is
 * static and package-visible, so the other test classes here read local items the same way.
 */
package app.itemdetails;

import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppSettings;
import app.customization.DetailsCustomization.DetailsField;
import app.database.MovieDatabase;
import app.model.BaseCollectionItem;
import app.model.ItemColumn;
import app.settings.SettingKey;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The personal-data edits reached from a title's details, each saved locally and sent to the service. */
@RunWith(RobolectricTestRunner.class)
public class DetailsEditorsTest {

    @After
    public void leaveApp() {
        // Runs after each test, including failed ones, so whatever leave tears down does not reach
        // the next test.
        leave();
    }

    /**
     * Resolves the item from MovieDatabase on every call and deserializes its personal-data
     * columns before returning it, so getPeople reads the saved personal fields.
     */
    static BaseCollectionItem stored(String id) {
        BaseCollectionItem item = MovieDatabase.instance.resolveItem(id).getValue();
        item.deserialize(ItemColumn.Companion.personalDataColumns());
        return item;
    }

    /** Types the location into its row's dialog and saves it. */
    private static void typeLocation(MainActivity activity, ItemDetailsFragment details, String location) {
        // The first EditText in the dialog's decor view is taken as the location field; the
        // awaitSync at the end lets callers assert on stored and online values right away.
        tapField(details, DetailsField.PERSONAL_LOCATION);
        AlertDialog dialog = awaitAlert(activity.getString(R.string.location));
        ((EditText) all(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText(location);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSync();
    }

    @Test
    public void aLocationTypedIntoItsRowIsSavedLocallyAndOnline() {
        MainActivity activity = launchSynced("loc", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        typeLocation(activity, details, "Shelf 3");

        assertEquals("Shelf 3", stored(IRON_BLURAY).getPeople().getLocation());
        // Unlike the editor tests, the online Location is read once without polling, relying on
        // the awaitSync inside typeLocation.
        assertEquals("Shelf 3", online("loc", IRON_BLURAY).personal.get("Location"));
        // The row shows it at once, laid out where it stands: no scrolling, no reopening.
        RecyclerView rv = recycler(details);
        // The list is measured and laid out inside each poll, so every check sees freshly bound
        // rows; the row's label and value are expected joined as Location, Shelf 3.
        int w = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), h = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY);
        assertTrue(App.waitFor(() -> {
            rv.measure(w, h);
            rv.layout(0, 0, 480, 800);
            return App.texts(rv).toString().contains("Location, Shelf 3");
        }, 5000));
    }

    @Test
    public void aLocationOutlastsAnEditorLeftWithBackAndTheNextUpload() {
        MainActivity activity = launchSynced("locback", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        typeLocation(activity, details, "Shelf 3");

        // The notes editor, left with Back: the details reload the title.
        tapField(details, DetailsField.PERSONAL_NOTES);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.EDIT_TEXT, 5000));
        activity.onBackPressed();
        // awaitDetails hands back the details fragment now shown, and every later tap goes to that
        // instance instead of the earlier one.
        ItemDetailsFragment back = awaitDetails(activity, IRON_BLURAY);
        assertTrue(App.waitFor(() -> listText(back).contains("Shelf 3"), 5000));
        assertEquals("Shelf 3", stored(IRON_BLURAY).getPeople().getLocation());

        // The next upload sends the title's personal data whole.
        tapField(back, DetailsField.PERSONAL_NOTES);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.EDIT_TEXT, 5000));
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Watch with Kim");
        tapToolbar(activity, R.id.action_bar_btn_done);
        awaitSync();
        // Location is checked only after Notes has arrived, so it proves the notes upload also
        // carried the earlier Location.
        assertTrue(App.waitFor(() -> "Watch with Kim".equals(online("locback", IRON_BLURAY).personal.get("Notes")), 5000));
        assertEquals("Shelf 3", online("locback", IRON_BLURAY).personal.get("Location"));
    }

    @Test
    public void aPersonalRatingGivenInStarsShowsInTheDetails() {
        MainActivity activity = launchSynced("rate", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        // An unrated title shows the placeholder, not stars.
        assertFalse(fieldRow(details, DetailsField.PERSONAL_RATING).findViewById(R.id.rating_bar).isShown());
        tapField(details, DetailsField.PERSONAL_RATING);
        AlertDialog dialog = awaitAlert(activity.getString(R.string.personal_rating));
        all(dialog.getWindow().getDecorView(), RatingBar.class).get(0).setRating(3.5f);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSync();

        // 3.5 stars are expected to be kept as rating 7 and shown as 7.0, so the stored rating is
        // on a doubled scale.
        assertEquals(7, stored(IRON_BLURAY).getPeople().getRating());
        assertTrue(App.waitFor(() -> listText(details).contains("7.0"), 5000));
    }

    @Test
    public void lendingFromTheMenuAndReturningClearsTheLoan() {
        MainActivity activity = launchSynced("loan", IRON_BLURAY);
        ItemDetailsFragment details = open(activity, IRON_BLURAY);
        tapMenu(activity, R.id.menu_item_loan_to);
        // Sync is awaited right after the menu tap, before the loan editor is expected; the
        // lent-to name is sent on Done and polled online for up to ten seconds.
        awaitSync();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.LOAN_INFO_EDITOR, 5000));
        ((EditText) activity.findViewById(R.id.person)).setText("Kim");
        tapToolbar(activity, R.id.action_bar_btn_done);
        assertTrue(App.waitFor(() -> "Kim".equals(online("loan", IRON_BLURAY).personal.get("LentTo")), 10000));
        awaitSync();
        assertEquals("Kim", stored(IRON_BLURAY).getPeople().getLoan().getLentTo());
        assertEquals("Kim", online("loan", IRON_BLURAY).personal.get("LentTo"));

        // On a title that is lent, the same menu item asks whether it was returned instead of
        // opening the editor; confirming clears the loan.
        tapMenu(activity, R.id.menu_item_loan_to);
        awaitAlert(activity.getString(R.string.ask_lent_returned)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSync();
        assertFalse(stored(IRON_BLURAY).getPeople().getLoan().isLent());
    }

    @Test
    public void watchedFromTheToolbarAddsAnEventAndASecondTapRemovesIt() {
        // commit writes the setting synchronously, so the extended watched option is already off
        // when the app is launched.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean(SettingKey.EXTENDED_WATCHED.name(), false).commit();
        MainActivity activity = launchSynced("watch", IRON_BLURAY);
        open(activity, IRON_BLURAY);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The click goes to the button inside the watched item's action view, not to the menu item
        // itself.
        toolbar.getMenu().findItem(R.id.action_bar_btn_watched).getActionView().findViewById(R.id.button).performClick();
        awaitSync();
        awaitSync();
        // One tap adds exactly one watched event locally and online; the second tap below must
        // bring both counts back to zero.
        assertEquals(1, stored(IRON_BLURAY).getPeople().getWatchedEvents().size());
        assertEquals(1, online("watch", IRON_BLURAY).watched.size());

        toolbar.getMenu().findItem(R.id.action_bar_btn_watched).getActionView().findViewById(R.id.button).performClick();
        awaitSync();
        awaitSync();
        assertEquals(0, stored(IRON_BLURAY).getPeople().getWatchedEvents().size());
        assertEquals(0, online("watch", IRON_BLURAY).watched.size());
    }

    @Test
    public void deleteFromTheMenuRemovesTheTitleHereAndOnline() {
        // Two titles are launched, but only IRON_BLURAY is opened and deleted.
        MainActivity activity = launchSynced("del", IRON_BLURAY, HARBOUR_DVD);

        open(activity, IRON_BLURAY);
        tapMenu(activity, R.id.menu_item_delete);
        AlertDialog confirm = awaitAlert(activity.getString(R.string.delete_promt));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service record going away is awaited first, for up to ten seconds, and only then the
        // local database.
        assertTrue(App.waitFor(() -> online("del", IRON_BLURAY) == null, 10000));
        awaitSync();
        // Comparing with Boolean.TRUE lets both false and a null value pass; only a definite known
        // answer fails.
        assertFalse(MovieDatabase.instance.isItemKnown(IRON_BLURAY).getValue() == Boolean.TRUE);
        // After the delete, the app has to leave the details screen.
        assertTrue(App.waitFor(() -> screenOf(activity) != Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, 5000));
    }
}
