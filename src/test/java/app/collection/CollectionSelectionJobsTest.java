/*
 * Exercises the selection actions on titles synced from the service stub. Each test signs in a
 * user who owns three items online, syncs them from the side menu and opens the collection as a
 * list, then long-presses rows to select titles and taps an overflow menu action. The checks read
 * both the device's database and the stub's per-user items, under the stub's lock, after waiting
 * for the sync to go idle. The batch personal data editor is driven through its RecyclerView rows,
 * each row's value dialog and the toolbar's Done. After each test the sync is left idle and the
 * database closed, since the tests share one process.
 */
package app.collection;

import static app.collection.CollectionScreen.findList;
import static app.collection.CollectionScreen.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import api.request.SyncManager;
import app.core.AppSettings;
import app.database.MovieDatabase;
import app.details.ChangedFieldsCodec;
import app.details.FieldRow;
import app.details.PersonalDataEditorFragment;
import app.model.BaseCollectionItem;
import app.model.ItemColumn;
import app.model.PersonalData;
import app.sync.SyncJobsTest;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** The selection jobs on titles synced from the service: delete, batch personal data, reset numbers. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSelectionJobsTest {
    /**
     * Item ids the signed-in users own on the service stub.
     */
    static final String IRON = "9c4d5e60-0001-4000-8000-000000000001";
    static final String HARBOUR = "9c4d5e60-0003-4000-8000-000000000003";
    static final String NIGHT = "9c4d5e60-0006-4000-8000-000000000006";

    /** Tests of this class share one process: each leaves the sync idle and the database closed for the next. */
    @After
    public void leaveTheSyncIdleAndTheDatabaseClosed() {
        // Up to 30 seconds for any sync started by the test to end before the database is closed.
        App.waitFor(() -> !SyncManager.instance.isBusy(), 30000);
        MovieDatabase.instance.close();
    }

    /** A signed-in user owning the titles online, synced from the side menu, on the collection list. */
    private static MainActivity syncedCollection(String user, String... ids) {
        return syncedCollectionOf(user, ids).get();
    }

    /** As syncedCollection, keeping the activity's controller, for a test that turns the screen. */
    private static org.robolectric.android.controller.ActivityController<MainActivity> syncedCollectionOf(String user, String... ids) {
        // The view type is set before start so the collection shows a ListView, which findList and
        // select rely on.
        AppSettings.getInstance().setCollectionViewType(CollectionFragment.CollectionViewType.LIST);
        SyncJobsTest.signedInUserOwning(user, ids);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        // Syncing brings the user's items from the stub into the device database.
        SyncJobsTest.syncFromSideMenu(activity);
        activity.showFragment(FragmentRouter.Screen.COLLECTION_VIEW);
        // The sync is done once the loaded collection holds one title per id.
        assertTrue(App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null
                && MovieDatabase.INSTANCE.dbListener.getTitles().size() == ids.length, 10000));
        // Then up to 5 seconds for the list to have at least that many rows, so positions passed
        // to select exist.
        App.waitFor(() -> findList(activity.getCurrentFragment().getView()) != null
                && findList(activity.getCurrentFragment().getView()).getCount() >= ids.length, 5000);
        return controller;
    }

    /** Long-presses the list rows at the positions, as a user selects titles. */
    private static void select(MainActivity activity, int... positions) {
        ListView list = findList(activity.getCurrentFragment().getView());
        for (int p : positions)
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(p, null, list), p, p);
        App.waitFor(() -> false, 100);
    }

    private static boolean online(ServiceStub.User user, String id) {
        // The stub's item map is read under its lock, the same one the other checks hold.
        synchronized (App.service()) {
            return user.items.containsKey(id);
        }
    }

    @Test
    public void selectedTitlesAreDeletedFromTheDeviceAndTheService() {
        // Three titles, of which rows 0 and 1 are selected for deletion.
        MainActivity activity = syncedCollection("sel1", IRON, HARBOUR, NIGHT);
        ServiceStub.User user = App.service().user("sel1");
        select(activity, 0, 1);
        // The dialog shown before the tap is kept so the wait below can tell the delete
        // confirmation from it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapMenu(activity, R.id.menu_item_delete);
        assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> kept = new ArrayList<>();
        // kept is rebuilt on each poll with the ids still known on the device; the wait ends when
        // the sync is idle and exactly one remains.
        assertTrue(App.waitFor(() -> {
            kept.clear();
            for (String id : new String[]{IRON, HARBOUR, NIGHT})
                if (MovieDatabase.instance.isItemKnown(id).getValue())
                    kept.add(id);
            return !SyncManager.instance.isBusy() && kept.size() == 1;
        }, 20000));
        // Which id survives follows the list's order; each id must be on the service exactly when
        // it is still on the device.
        for (String id : new String[]{IRON, HARBOUR, NIGHT})
            assertEquals(id, kept.contains(id), online(user, id));
    }

    /** The personal data of the title as the device stores it. */
    private static PersonalData stored(String id) {
        BaseCollectionItem item = MovieDatabase.instance.resolveItem(id).getValue();
        // The personal-data columns are filled from the database before getPeople is read.
        item.deserialize(ItemColumn.Companion.personalDataColumns());
        return item.getPeople();
    }

    @Test
    public void selectedTitlesGetTheirPersonalDataEditedTogether() {
        MainActivity activity = syncedCollection("sel2", IRON, HARBOUR, NIGHT);
        ServiceStub.User user = App.service().user("sel2");
        // The titles are read in the list's order, so titles 0 and 2 are the rows the editor
        // selects.
        List<String> titles = new ArrayList<>(MovieDatabase.INSTANCE.dbListener.getTitles());
        RecyclerView rows = openTheBatchEditor(activity);
        editorRow(rows, ChangedFieldsCodec.PersonalDataField.LOCATION).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The location value dialog's first EditText takes the new text.
        App.firstOf(edit.getWindow().getDecorView(), EditText.class).setText("Shelf 7");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Done is not tapped until it is enabled, up to 3 seconds.
        assertTrue(App.waitFor(() -> menu.findItem(R.id.action_bar_btn_done).isEnabled(), 3000));
        menu.performIdentifierAction(R.id.action_bar_btn_done, 0);

        // The third title is waited on; the first is then checked without waiting.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment
                && "Shelf 7".equals(stored(titles.get(2)).getLocation()) && !SyncManager.instance.isBusy(), 20000));
        assertEquals("Shelf 7", stored(titles.get(0)).getLocation());
        // The second title was not selected, so its location stays as it was.
        assertFalse("Shelf 7".equals(stored(titles.get(1)).getLocation()));
        // The same three checks on the service's copies, under the stub's lock.
        synchronized (App.service()) {
            assertEquals("Shelf 7", user.items.get(titles.get(0)).personal.get("Location"));
            assertEquals("Shelf 7", user.items.get(titles.get(2)).personal.get("Location"));
            assertFalse("Shelf 7".equals(user.items.get(titles.get(1)).personal.get("Location")));
        }
    }

    /** The batch editor left for the side menu's settings before its values have loaded, then come back to. */
    @Test
    public void thePersonalDataEditorLeftBeforeItsValuesLoadedShowsThemOnReturn() {
        MainActivity activity = syncedCollection("sel4", IRON, HARBOUR, NIGHT);
        List<String> titles = new ArrayList<>(MovieDatabase.INSTANCE.dbListener.getTitles());
        // the editor as the collection's edit-personal-data action opens it, for the first and third titles
        Bundle args = new Bundle();
        // The first and third titles go in as a serializable list under "ItemIds".
        args.putSerializable("ItemIds", new ArrayList<>(List.of(titles.get(0), titles.get(2))));
        args.putSerializable("Mode", PersonalDataEditorFragment.Mode.CHANGING_ITEMS);
        activity.showFragmentWithArgs(FragmentRouter.Screen.PERSONAL_DATA_EDITOR, args);
        // Running pending transactions at once gives the editor its views before the values can
        // load.
        activity.getSupportFragmentManager().executePendingTransactions();
        RecyclerView loading = activity.findViewById(R.id.personal_data_recycler_view);
        // No adapter yet shows the values have not loaded when the editor is left.
        assertNull(loading.getAdapter());
        activity.findViewById(R.id.drawer_item_settings).performClick();
        // The settings screen replaces the editor at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(activity.getCurrentFragment() instanceof PersonalDataEditorFragment);
        // The values still arrive while the editor is not on screen, up to 10 seconds.
        assertTrue(App.waitFor(() -> loading.getAdapter() != null, 10000));

        activity.onBackPressed();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof PersonalDataEditorFragment, 5000));
        // The list is looked up again after returning rather than reusing the earlier reference.
        RecyclerView rows = activity.findViewById(R.id.personal_data_recycler_view);
        // On return the rows must be present, not just the adapter.
        assertTrue(App.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10000));
    }

    @Test
    public void resettingCollectionNumbersRenumbersTheListOnBothSides() {
        MainActivity activity = syncedCollection("sel3", IRON, HARBOUR, NIGHT);
        ServiceStub.User user = App.service().user("sel3");
        List<String> titles = new ArrayList<>(MovieDatabase.INSTANCE.dbListener.getTitles());
        // the service numbered each title and its movie as they were added: not 1, 2, 3 in the list's order
        assertFalse(stored(titles.get(1)).getCollectionNumber() == 2 && stored(titles.get(2)).getCollectionNumber() == 3);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The reset asks for confirmation in a new AlertDialog, told apart from the earlier one as
        // in the delete test.
        tapMenu(activity, R.id.menu_item_reset_collection_numbers);
        assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not asserted, so a sync that starts and ends within the poll does not fail the test.
        App.waitFor(() -> SyncManager.instance.isBusy(), 2000);
        // The renumbering is complete only once the sync is idle.
        assertTrue(App.waitFor(() -> !SyncManager.instance.isBusy(), 20000));
        for (int i = 0; i < titles.size(); i++) {
            // Numbers follow the list's order from 1: titles 0, 1 and 2 get 1, 2 and 3.
            assertEquals(i + 1, stored(titles.get(i)).getCollectionNumber());
            synchronized (App.service()) {
                // The stub's collection number for the same title must match, read under its lock.
                assertEquals(i + 1, user.items.get(titles.get(i)).collectionNumber);
            }
        }
    }

    /** The row of the batch editor's list for the field, laid out where it stands. */
    private static View editorRow(RecyclerView rows, ChangedFieldsCodec.PersonalDataField field) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to before the layout pass so its row is bound.
            rows.scrollToPosition(i);
            // An exact 480 by 800 measure and layout binds the holders in view; without it
            // findViewHolderForAdapterPosition can return none.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            // Rows are matched by the field type of the FieldRow stored in their tag; rows tagged
            // otherwise are passed over. Null is returned when no row matches.
            if (row != null && row.itemView.getTag() instanceof FieldRow
                    && ((FieldRow) row.itemView.getTag()).getFieldType() == field)
                return row.itemView;
        }
        return null;
    }

    /** Taps the field's row in the batch editor, types the text into its dialog and confirms. */
    private static void typeInto(RecyclerView rows, ChangedFieldsCodec.PersonalDataField field, String text) {
        // The dialog shown before is kept so the wait below finds the field's own dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        editorRow(rows, field).performClick();
        assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 3000));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        App.firstOf(edit.getWindow().getDecorView(), EditText.class).setText(text);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog must be closed before the next step taps another row.
        assertTrue(App.waitFor(() -> !edit.isShowing(), 3000));
    }

    /** The batch editor for the first and third titles, as the selection's edit-personal-data action opens it. */
    private static RecyclerView openTheBatchEditor(MainActivity activity) {
        // Rows 0 and 2, the first and third titles in list order.
        select(activity, 0, 2);
        tapMenu(activity, R.id.menu_item_edit_personal_data);
        // Up to 15 seconds for the editor to open, then 5 more for its values to load.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof PersonalDataEditorFragment, 15000));
        RecyclerView rows = activity.findViewById(R.id.personal_data_recycler_view);
        assertTrue(App.waitFor(() -> rows.getAdapter() != null, 5000));
        return rows;
    }

    /** Taps Done on the editor and waits until the titles have been updated on the device. */
    private static void done(MainActivity activity, String lastUpdated, java.util.function.Predicate<PersonalData> updated) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Done may be absent or disabled until there is a change; up to 3 seconds are allowed.
        assertTrue(App.waitFor(() -> menu.findItem(R.id.action_bar_btn_done) != null && menu.findItem(R.id.action_bar_btn_done).isEnabled(), 3000));
        menu.performIdentifierAction(R.id.action_bar_btn_done, 0);
        // Not asserted; the caller's own checks follow once the updated title holds the new data
        // and the sync is idle, or after 20 seconds.
        App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment
                && updated.test(stored(lastUpdated)) && !SyncManager.instance.isBusy(), 20000);
    }

    @Test
    public void aPriceMistypedAfterAnotherKeepsTheFirstPrice() {
        MainActivity activity = syncedCollection("price", IRON, HARBOUR, NIGHT);
        List<String> titles = new ArrayList<>(MovieDatabase.INSTANCE.dbListener.getTitles());
        RecyclerView rows = openTheBatchEditor(activity);
        // A valid price first, so the following entry has a price to keep.
        typeInto(rows, ChangedFieldsCodec.PersonalDataField.PURCHASE_PRICE, "9.99");
        // a decimal comma, as many keyboards give it: no number
        typeInto(rows, ChangedFieldsCodec.PersonalDataField.PURCHASE_PRICE, "12,50");
        // Waits until the third title stores 9.99.
        done(activity, titles.get(2), data -> data.getPurchasePrice() == 9.99);

        // Both selected titles keep 9.99 within 0.001.
        assertEquals(9.99, stored(titles.get(0)).getPurchasePrice(), 0.001);
        assertEquals(9.99, stored(titles.get(2)).getPurchasePrice(), 0.001);
    }

    @Test
    public void aLocationTypedBeforeTheScreenTurnsIsStillThereAndSentAfterIt() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = syncedCollectionOf("turn", IRON, HARBOUR, NIGHT);
        // The location is typed into the batch editor for the first and third titles.
        typeInto(openTheBatchEditor(controller.get()), ChangedFieldsCodec.PersonalDataField.LOCATION, "Shelf 9");

        // recreate destroys and rebuilds the activity as a screen turn does, so the old activity's
        // views are gone.
        controller.recreate();
        // The rebuilt activity replaces the one returned before.
        MainActivity activity = controller.get();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof PersonalDataEditorFragment
                && ((RecyclerView) activity.findViewById(R.id.personal_data_recycler_view)).getAdapter() != null, 10000));
        RecyclerView rows = activity.findViewById(R.id.personal_data_recycler_view);
        // The condition never holds, so this is a pause for the rebuilt rows to bind.
        App.waitFor(() -> false, 500);
        assertTrue(App.texts(editorRow(rows, ChangedFieldsCodec.PersonalDataField.LOCATION)).toString().contains("Shelf 9"));
        // The editor is kept before Done, since Done leaves it and the current fragment changes.
        PersonalDataEditorFragment editor = (PersonalDataEditorFragment) activity.getCurrentFragment();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // The changed fields sent on Done carry the location typed before the turn.
        assertTrue(editor.getExtraArgs().getString("ChangedFieldsString").contains("Shelf 9"));
    }

    @Test
    public void aLocationTypedBeforeTheNotesEditorIsSavedWithTheNotes() {
        MainActivity activity = syncedCollection("notes", IRON, HARBOUR, NIGHT);
        List<String> titles = new ArrayList<>(MovieDatabase.INSTANCE.dbListener.getTitles());
        RecyclerView rows = openTheBatchEditor(activity);
        // The number of editor rows before the notes screen opens, compared after returning.
        int count = rows.getAdapter().getItemCount();
        typeInto(rows, ChangedFieldsCodec.PersonalDataField.LOCATION, "Shelf 4");
        // The notes row opens a separate screen with a text field instead of a dialog.
        editorRow(rows, ChangedFieldsCodec.PersonalDataField.NOTES).performClick();
        assertTrue(App.waitFor(() -> activity.findViewById(R.id.edit_text) != null, 5000));
        ((EditText) activity.findViewById(R.id.edit_text)).setText("Signed copy");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof PersonalDataEditorFragment
                && ((RecyclerView) activity.findViewById(R.id.personal_data_recycler_view)).getAdapter() != null, 5000));
        RecyclerView back = activity.findViewById(R.id.personal_data_recycler_view);
        App.waitFor(() -> false, 300);
        // The editor comes back with the same number of rows it had before the notes screen.
        assertEquals(count, back.getAdapter().getItemCount());
        // Waits until the third title stores the notes; the location typed earlier is then checked
        // on both titles.
        done(activity, titles.get(2), data -> "Signed copy".equals(data.getNotes()));

        assertEquals("Signed copy", stored(titles.get(0)).getNotes());
        assertEquals("Shelf 4", stored(titles.get(0)).getLocation());
        assertEquals("Shelf 4", stored(titles.get(2)).getLocation());
    }

    @Test
    public void theSideMenuCountsTheCollectionsTitles() {
        // Three titles saved on the device, without any sync.
        MainActivity activity = CollectionScreen.launchWithTitles("count", CollectionFragment.CollectionViewType.LIST, "Alien", "Brazil", "Casablanca");
        TextView counter = activity.findViewById(R.id.drawer_item_collection_counter);
        // The counter's CharSequence is compared to "3" by content, for up to 5 seconds.
        assertTrue(counter.getText().toString(), App.waitFor(() -> "3".contentEquals(counter.getText()), 5000));
    }
}
