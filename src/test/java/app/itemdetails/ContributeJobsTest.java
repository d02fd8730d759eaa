/*
 * Drives contributing a title's missing data from its details screen under Robolectric and checks
 * the contribution the stubbed service records. openMissingData launches a signed-in user with the
 * title synced, opens its details and, through tapAddMissingData, reaches the list of missing
 * fields. openField taps one field's row and waits for its editor. Once the test has filled the
 * editor, send taps Done, waits for the screen below and returns the single contribution that was
 * added. rowAt forces each RecyclerView to lay out so its rows can be found, and leave runs after
 * every test.
 */
package app.itemdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import app.contribute.AddMissingDataFieldFragment;
import app.contribute.AddMissingDataListFragment;
import app.customization.DetailsCustomization;
import app.database.StorageManager;
import app.model.CoverInfo;
import app.model.MovieField;
import app.model.MovieItem;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** A missing field of a title contributed from its details, one editor of each kind. */
@RunWith(RobolectricTestRunner.class)
public class ContributeJobsTest {
    /**
     * Element id the service is expected to see for contributions to the movie connected to
     * DetailsScreen.IRON_BLURAY.
     */
    static final String IRON_MOVIE = "6f1c2a10-0001-4000-8000-000000000001";
    /** Discs without a description: the first with a back cover, the second without. */
    static final String PAPER_MOONS = "9c4d5e60-0005-4000-8000-000000000005";
    static final String QUIET_ORCHARD = "9c4d5e60-0007-4000-8000-000000000007";

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void leave() {
        DetailsScreen.leave();
    }

    /** The list's row at the position, scrolled into view; null when it is not laid out. */
    static View rowAt(RecyclerView rv, int i) {
        // Scrolls, then measures and lays out at a fixed 480×800 so the RecyclerView binds the
        // row; a position still not bound gives no view holder and so null.
        rv.scrollToPosition(i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    /** Signed in with the title synced, its details open, "add missing data" tapped: the list of missing fields. */
    static MainActivity openMissingData(String user, String titleId) {
        MainActivity activity = DetailsScreen.launchSynced(user, titleId);
        tapAddMissingData(activity, DetailsScreen.open(activity, titleId));
        return activity;
    }

    static void tapAddMissingData(MainActivity activity, ItemDetailsFragment details) {
        RecyclerView rv = DetailsScreen.recycler(details);
        View button = null;
        // Rows are scanned from the last one up, stopping at the first that has the button; rows
        // that are not laid out give null and are passed over.
        for (int i = rv.getAdapter().getItemCount() - 1; i >= 0 && button == null; i--) {
            View h = rowAt(rv, i);
            if (h != null)
                button = h.findViewById(R.id.add_missing_data);
        }
        assertTrue("no add-missing-data button", button != null && button.getVisibility() == View.VISIBLE);
        button.performClick();
        // the service's dates differ from the stored ones: the app offers to update the title first
        String update = activity.getString(R.string.ask_update_title);
        // Waits up to 30 seconds for either the list or an alert offering to update the title; the
        // result is not checked here because both outcomes are handled below.
        App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_LIST
                || (DetailsScreen.alert() != null && DetailsScreen.alert().isShowing() && App.texts(DetailsScreen.alert().getWindow().getDecorView()).contains(update)), 30000);
        // When the list is not showing, the update alert is answered yes, and the list is then
        // awaited again before the assertion.
        if (DetailsScreen.screenOf(activity) != Screen.ADD_MISSING_DATA_LIST)
            DetailsScreen.clickText(DetailsScreen.alert().getWindow().getDecorView(), activity.getString(R.string.yes));
        assertTrue("list not shown: " + DetailsScreen.screenText(activity) + " " + App.texts(DetailsScreen.alert().getWindow().getDecorView()),
                App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_LIST, 30000));
        // the one-time introduction
        DetailsScreen.clickText(DetailsScreen.awaitAlert(activity.getString(R.string.ok)).getWindow().getDecorView(), activity.getString(R.string.ok));
    }

    /** Taps the missing field's row and waits for its editor. */
    static AddMissingDataFieldFragment openField(MainActivity activity, MovieField field) {
        // The row is tapped first, then the editor screen is awaited for up to 5 seconds and the
        // UI is settled before the fragment is returned.
        tapRow(activity, field);
        assertTrue(App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_FIELD, 5000));
        DetailsScreen.settle();
        return (AddMissingDataFieldFragment) activity.getCurrentFragment();
    }

    static void tapRow(MainActivity activity, MovieField field) {
        AddMissingDataListFragment list = (AddMissingDataListFragment) activity.getCurrentFragment();
        RecyclerView rv = list.getView().findViewById(R.id.missing_data_list);
        View row = null;
        for (int i = 0; i < rv.getAdapter().getItemCount() && row == null; i++) {
            View h = rowAt(rv, i);
            // Rows carry their MovieField as tag, so the tag is compared by identity with the enum
            // constant.
            if (h != null && h.getTag() == field)
                row = h;
        }
        assertTrue("no row " + field + " in " + DetailsScreen.screenText(activity), row != null);
        row.performClick();
    }

    static boolean doneEnabled(MainActivity activity) {
        // Reads the enabled state of the toolbar's Done item, which the tests use to tell whether
        // the editor will let the value be sent.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bar_btn_done).isEnabled();
    }

    /** Done: the contribution goes out and the editor closes back to the screen below; returns what the service keeps. */
    static ServiceStub.Contribution send(MainActivity activity, Screen back) {
        DetailsScreen.settle();
        assertTrue("Done not enabled", doneEnabled(activity));
        // Contributions are counted before Done, so exactly one new one can be required and
        // returned: with 2 recorded before, the size must become 3 and the one at index 2 is
        // returned.
        int before = App.service().contributions.size();
        DetailsScreen.tapToolbar(activity, R.id.action_bar_btn_done);
        // Waits up to 20 seconds for the editor to close to the given screen.
        assertTrue("not back: " + DetailsScreen.screenText(activity), App.waitFor(() -> DetailsScreen.screenOf(activity) == back, 20000));
        assertEquals(before + 1, App.service().contributions.size());
        return App.service().contributions.get(before);
    }

    /** The connected movie's details, opened from the disc's movie row. */
    static ItemDetailsFragment openMovie(String user) {
        MainActivity activity = DetailsScreen.launchSynced(user, DetailsScreen.IRON_BLURAY);
        ItemDetailsFragment disc = DetailsScreen.open(activity, DetailsScreen.IRON_BLURAY);
        // Tapping the disc's connected-movie row opens the movie's details.
        DetailsScreen.tapField(disc, DetailsCustomization.DetailsField.CONNECTED_MOVIE_ITEM);
        // Waits up to 10 seconds for a different details fragment holding a MovieItem whose list
        // is ready.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() != disc && activity.getCurrentFragment() instanceof ItemDetailsFragment
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem() instanceof MovieItem
                && DetailsScreen.recycler((ItemDetailsFragment) activity.getCurrentFragment()) != null, 10000));
        DetailsScreen.settle();
        return (ItemDetailsFragment) activity.getCurrentFragment();
    }

    @Test
    public void aTextFieldReachesTheService() {
        MainActivity activity = openMissingData("contribtext", DetailsScreen.IRON_BLURAY);
        AddMissingDataFieldFragment editor = openField(activity, MovieField.ORIGINAL_TITLE);
        // an empty field cannot be sent
        assertFalse(doneEnabled(activity));
        ((EditText) editor.getView().findViewById(R.id.original_title)).setText("Il meridiano di ferro");
        ServiceStub.Contribution sent = send(activity, Screen.ADD_MISSING_DATA_LIST);
        // Disc fields go out under this command with the disc's id as element id; DataType names
        // the field and DataValue holds what was typed.
        assertEquals("PostAddDiscTitleMissingDataExtended", sent.command);
        assertEquals(DetailsScreen.IRON_BLURAY, sent.elementId);
        assertEquals("OriginalTitle", sent.fields.get("DataType"));
        assertEquals("Il meridiano di ferro", sent.fields.get("DataValue"));
    }

    @Test
    public void everyFieldTheDiscsListOffersOpensItsEditor() {
        MainActivity activity = openMissingData("contriball", DetailsScreen.IRON_BLURAY);
        RecyclerView rv = activity.getCurrentFragment().getView().findViewById(R.id.missing_data_list);
        java.util.List<MovieField> offered = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            offered.add((MovieField) rowAt(rv, i).getTag());
        // Extra features must not be among the fields offered for this disc.
        assertFalse(offered.toString(), offered.contains(MovieField.EXTRA_FEATURES));
        // the description and covers rows first show the app's own notices (no back cover, moderation)
        offered.removeAll(Arrays.asList(MovieField.DESCRIPTION, MovieField.COVERS));
        for (MovieField field : offered) {
            openField(activity, field);
            // Back from each editor must return to the list before the next field is tried.
            activity.onBackPressed();
            assertTrue(field.name(), App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_LIST, 5000));
        }
    }

    @Test
    public void aDiscsDescriptionIsTypedFromItsBackCover() {
        // Both discs are synced for the same user so the test can move from one to the other.
        MainActivity activity = DetailsScreen.launchSynced("contribdesc", QUIET_ORCHARD, PAPER_MOONS);
        tapAddMissingData(activity, DetailsScreen.open(activity, QUIET_ORCHARD));
        tapRow(activity, MovieField.DESCRIPTION);
        // For the disc without a back cover the test stops at the notice the app shows.
        DetailsScreen.awaitAlert(activity.getString(R.string.dialog_contributing_description_no_rear_cover));

        // Returns to the collection view before opening the second disc's details.
        activity.showFragment(Screen.COLLECTION_VIEW);
        tapAddMissingData(activity, DetailsScreen.open(activity, PAPER_MOONS));
        tapRow(activity, MovieField.DESCRIPTION);
        // the full-size back cover is downloaded first, then shown beside the text
        DetailsScreen.clickText(DetailsScreen.awaitAlert(activity.getString(R.string.dialog_contributing_description_download_full_cover))
                .getWindow().getDecorView(), activity.getString(R.string.ok));
        assertTrue(DetailsScreen.screenText(activity), App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_FIELD, 10000));
        DetailsScreen.settle();
        View editor = activity.getCurrentFragment().getView();
        // The first ImageView in the image container is the cover shown beside the text.
        android.widget.ImageView cover = DetailsScreen.all(editor.findViewById(R.id.image_container), android.widget.ImageView.class).get(0);
        // The bitmap must have been loaded from the stored full-size back cover, so the editor
        // shows the downloaded file.
        assertEquals(StorageManager.INSTANCE.getCoverFilePath(PAPER_MOONS, CoverInfo.CoverSize.FULL_SIZE, CoverInfo.CoverSide.BACK),
                shadowOf(((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath());
        ((EditText) editor.findViewById(R.id.description_value)).setText("Two children fold a paper moon.");
        ServiceStub.Contribution sent = send(activity, Screen.ADD_MISSING_DATA_LIST);
        assertEquals(PAPER_MOONS, sent.elementId);
        assertEquals("Description", sent.fields.get("DataType"));
        assertEquals("Two children fold a paper moon.", sent.fields.get("DataValue"));
    }

    @Test
    public void aDateFieldReachesTheService() {
        MainActivity activity = openMissingData("contribdate", DetailsScreen.IRON_BLURAY);
        AddMissingDataFieldFragment editor = openField(activity, MovieField.RELEASE_DATE);
        // Tapping the date opens a DatePickerDialog, taken as the latest dialog shown.
        editor.getView().findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, so 2 is March and the date set is 9 March 2001.
        picker.updateDate(2001, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DetailsScreen.settle();
        // The editor shows the date as month name, day and year, "March 9, 2001" in English.
        assertTrue(App.texts(editor.getView()).toString(), App.texts(editor.getView()).contains(activity.getString(R.string.March) + " 9, 2001"));
        ServiceStub.Contribution sent = send(activity, Screen.ADD_MISSING_DATA_LIST);
        assertEquals("ReleaseDate", sent.fields.get("DataType"));
        // The service gets the same date as month/day/year with two-digit month and day.
        assertEquals("03/09/2001", sent.fields.get("DataValue"));
    }

    @Test
    public void aListFieldReachesTheService() {
        MainActivity activity = openMissingData("contriblist", DetailsScreen.IRON_BLURAY);
        AddMissingDataFieldFragment editor = openField(activity, MovieField.REGION_CODES);
        ListView list = editor.getView().findViewById(R.id.region_codes_list);
        // Both region names are looked for across all rows, and every row whose text matches one
        // of them is clicked.
        for (int name : new int[]{R.string.region_code_type_2, R.string.region_code_type_B})
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (App.texts(row).contains(activity.getString(name)))
                    row.performClick();
            }
        ServiceStub.Contribution sent = send(activity, Screen.ADD_MISSING_DATA_LIST);
        assertEquals("RegionCodes", sent.fields.get("DataType"));
        // The codes arrive joined by "|", escaped because split takes a regex; comparing them as
        // sets ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("2", "B")), new HashSet<>(Arrays.asList(sent.fields.get("DataValue").split("\\|"))));
    }

    @Test
    public void aNumberFieldOfTheTitlesMovieReachesTheService() {
        ItemDetailsFragment movie = openMovie("contribnumber");
        MainActivity activity = (MainActivity) movie.getActivity();
        tapAddMissingData(activity, movie);
        AddMissingDataFieldFragment editor = openField(activity, MovieField.BUDGET);
        ((EditText) editor.getView().findViewById(R.id.budget)).setText("63000000");
        ServiceStub.Contribution sent = send(activity, Screen.ADD_MISSING_DATA_LIST);
        // Movie fields go out under the movie command, with the connected movie's id as element
        // id.
        assertEquals("PostAddMovieMissingDataExtended", sent.command);
        assertEquals(IRON_MOVIE, sent.elementId);
        assertEquals("Budget", sent.fields.get("DataType"));
        assertEquals("63000000", sent.fields.get("DataValue"));
    }

    @Test
    public void aPosterPickedInTheGalleryReachesTheService() throws Exception {
        ItemDetailsFragment movie = openMovie("contribposter");
        MainActivity activity = (MainActivity) movie.getActivity();
        // Registers the harness gallery as the "media" provider so the picked uri can be read.
        Robolectric.setupContentProvider(harness.Gallery.class, "media");
        // the poster menu, then the posters of the movie, then "contribute"
        rowAt(DetailsScreen.recycler(movie), 0).findViewById(R.id.front_cover).performClick();
        DetailsScreen.settle();
        DetailsScreen.alert().findViewById(R.id.select_poster).performClick();
        assertTrue(App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.SELECT_POSTER, 5000));
        DetailsScreen.settle();
        // The add button on the poster screen opens the contribution editor.
        DetailsScreen.tapToolbar(activity, R.id.action_bar_btn_add);
        assertTrue(App.waitFor(() -> DetailsScreen.screenOf(activity) == Screen.ADD_MISSING_DATA_FIELD, 5000));
        DetailsScreen.settle();
        View editor = activity.getCurrentFragment().getView();

        // Opens the language drop-down; the first ListView in the latest popup holds the
        // languages, and the first row showing English is clicked.
        editor.findViewById(R.id.language_container).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView languages = DetailsScreen.all(popup.getContentView(), ListView.class).get(0);
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            View row = languages.getAdapter().getView(i, null, languages);
            if (App.texts(row).contains("English")) {
                row.performClick();
                break;
            }
        }
        ((CheckBox) editor.findViewById(R.id.theater_poster_confirm)).setChecked(true);
        // Tapping the poster area starts the gallery pick; a 300×450 JPEG named poster.jpg is
        // written to the cache before the result is delivered.
        editor.findViewById(R.id.poster_container).performClick();
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "poster.jpg"))) {
            Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        // The pick intent is taken at once, without waiting, and must be ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "poster")));

        // Done closes back to the poster screen rather than to a missing-data list.
        ServiceStub.Contribution sent = send(activity, Screen.SELECT_POSTER);
        assertEquals("ContributeMovieImage", sent.command);
        assertEquals(IRON_MOVIE, sent.elementId);
        // The image type and the English language code go out as form fields.
        assertEquals("MoviePoster", sent.fields.get("type"));
        assertEquals("en", sent.fields.get("languagecode"));
        // The upload must carry a non-empty file.
        assertTrue(sent.files.get("filename").length > 0);
    }
}
