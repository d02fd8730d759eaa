/*
 * Drives the search screen's report-missing flows under Robolectric and checks which requests the
 * stubbed service recorded. searchScreen signs a user in and opens the search screen. openReport
 * taps the report button and then a kind in the dialog that follows. discReportForm goes on to
 * dismiss the disc form's opening dialog and fill every field but the pictures. pickInGallery and
 * pickFromDropDown answer the gallery and drop-down lists the app opens, and tapDone fires the
 * toolbar's Done item. Each test signs in under its own user name and reads back the requests
 * recorded under that name.
 */
package app.imagepick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.model.Country;
import app.search3.AddingJobs;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton;
import harness.App;
import servicestub.ServiceStub;

/** Reporting a missing disc (with its pictures), movie and TV series from the search screen. */
@RunWith(RobolectricTestRunner.class)
public class ReportMissingJobsTest {

    /** The user picks the named picture in the gallery the app opened. */
    private static void pickInGallery(MainActivity activity, String name) throws IOException {
        // A real 300×400 JPEG is written to the cache directory before the app gets the uri, under
        // the same name the returned uri ends in, e.g. "front.jpg" for the picture named "front".
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), name + ".jpg"))) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        // Waits up to 3 seconds for the app to start an activity for a result; peeking leaves it
        // queued, so the next line can still take it.
        assertTrue(App.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 3000));
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The app must have asked for the gallery with ACTION_PICK; any other started activity
        // fails the test here.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the app a successful result whose data is the picture's uri under the external
        // images collection, as a gallery would; for "front" that is the images uri with "front"
        // appended.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name)));
        // The condition never holds, so this only lets 100 milliseconds pass for the app to handle
        // the result; the returned false is ignored.
        App.waitFor(() -> false, 100);
    }

    /** Taps the row showing the text in the drop-down list the app opened last. */
    private static void pickFromDropDown(String text) {
        // The drop-down is taken to be the latest popup window the application showed, with a
        // ListView somewhere in its content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = App.firstOf(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter and matched by the text it shows; the
            // first match is clicked and the search stops.
            View row = list.getAdapter().getView(i, null, list);
            if (App.find(row, text) != null) {
                row.performClick();
                App.waitFor(() -> false, 100);
                return;
            }
        }
        // Reached only when no row shows the text, e.g. a country name missing from the list,
        // which fails the test.
        throw new AssertionError("no row shows " + text);
    }

    private static void tapDone(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fires the Done menu item as a tap would; the flag 0 asks for no special handling.
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
    }

    /** The search screen's report button, then the kind of title to report. */
    private static void openReport(MainActivity activity, int kind) {
        activity.findViewById(R.id.report_missing_title_button).performClick();
        // The kind buttons live in the dialog the report button opens, so the test waits up to 3
        // seconds for that dialog to hold the requested kind before tapping it.
        assertTrue(App.waitFor(() -> AddingJobs.dialogView() != null && AddingJobs.dialogView().findViewById(kind) != null, 3000));
        AddingJobs.dialogView().findViewById(kind).performClick();
    }

    /** The missing disc form, opened from the search screen and filled but for its pictures. */
    private static View discReportForm(MainActivity activity) {
        openReport(activity, R.id.report_missing_disc);
        // The disc kind must lead to the missing-disc form screen.
        assertTrue(AddingJobs.waitForScreen(activity, Screen.REPORT_MISSING_DISC_TITLE));
        // The disc form first shows a dialog with an OK button, which has to be dismissed before
        // its fields can be filled.
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.ok)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
        View form = activity.getCurrentFragment().getView();
        ((EditText) form.findViewById(R.id.title)).setText("Lantern Coast");
        ((EditText) form.findViewById(R.id.barcode)).setText("5701234567899");
        // Type and country are chosen through drop-down lists: tapping the container opens the
        // list and pickFromDropDown taps the row.
        form.findViewById(R.id.type_container).performClick();
        pickFromDropDown("DVD");
        form.findViewById(R.id.country_container).performClick();
        // The country row is found by its localized name; the service request is later expected to
        // carry it as country=Denmark.
        pickFromDropDown(activity.getString(Country.DENMARK.nameResId));
        return form;
    }

    /**
     * Signs the user in and taps the add menu's search item, returning once the search screen
     * shows.
     */
    private static MainActivity searchScreen(String user) {
        MainActivity activity = AddingJobs.launchSignedIn(user);
        AddingJobs.clickAdd(activity, R.id.fab_search_item);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
        return activity;
    }

    /** A disc the search does not find, reported with its front and back covers and both cover scans. */
    @Test
    public void aMissingDiscWithItsPicturesReachesTheService() throws Exception {
        MainActivity activity = searchScreen("discreporter");
        // The camera feature is switched on, storage reading is granted and the harness gallery
        // serves the "media" authority, so the cover picker can offer and use the photo library.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new harness.Gallery());
        // The search field is the first EditTextWithClearButton in the window; its inner EditText
        // takes the title.
        EditText field = App.firstOf(activity.getWindow().getDecorView(), EditTextWithClearButton.class).getEditText();
        field.setText("Lantern Coast");
        // The search runs as if the keyboard's search key had been pressed.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A title the search cannot find brings up the no-movies-found dialog, waited for up to 8
        // seconds, whose OK leaves the search screen ready for the report button.
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.no_movies_found)), 8000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));

        View form = discReportForm(activity);
        // Two passes, front cover then back cover, each through the photo library; the picture's
        // name follows the side, so the first pass picks "front" and the second "back".
        for (int side : new int[]{R.id.cover_container, R.id.cover_back_container}) {
            form.findViewById(side).performClick();
            assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.photo_library)), 3000));
            AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.photo_library));
            pickInGallery(activity, side == R.id.cover_container ? "front" : "back");
        }
        tapDone(activity);

        // the scans of the covers, picked on their own screen
        String askScans = activity.getString(R.string.dialog_message_reoprt_missing_disc_item_ask_scanned_covers);
        // Done on the filled form leads to the question about scanned covers; answering yes opens
        // the two-image picker.
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(askScans), 8000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.yes));
        assertTrue(AddingJobs.waitForScreen(activity, Screen.PICK_TWO_IMAGES));
        View picker = activity.getCurrentFragment().getView();
        picker.findViewById(R.id.first_image_container).performClick();
        pickInGallery(activity, "frontscan");
        picker.findViewById(R.id.second_image_container).performClick();
        pickInGallery(activity, "backscan");
        // A visible remove button on the second image is taken as proof that the second scan was
        // accepted.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.second_image_remove).getVisibility());
        tapDone(activity);

        String submitted = activity.getString(R.string.report_submitted_prompt);
        // Four uploads and a report may take a while, so the wait is 20 seconds, and on failure
        // the assertion message carries the dialog text.
        assertTrue(AddingJobs.dialogText(), App.waitFor(() -> AddingJobs.dialogText().contains(submitted), 20000));
        ServiceStub.User user = App.service().user("discreporter");
        // Four uploads are expected, one per picture: front cover, back cover and the two scans.
        assertEquals(user.received.toString(), 4, user.received.stream().filter(r -> r.startsWith("UploadFileV2")).count());
        // The report itself must carry the title, barcode and country set on the form.
        assertTrue(user.received.toString(), user.received.stream().anyMatch(r -> r.startsWith("ReportMissingDiscTitle")
                && r.contains("title=Lantern Coast") && r.contains("barcode=5701234567899") && r.contains("country=Denmark")));
    }

    /** The disc form checks its fields first: with no title it shows its own message and sends nothing. */
    @Test
    public void aDiscReportWithoutTitleShowsTheFillAllFieldsMessage() {
        MainActivity activity = searchScreen("hasty");
        openReport(activity, R.id.report_missing_disc);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.REPORT_MISSING_DISC_TITLE));
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.ok)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
        ((EditText) activity.getCurrentFragment().getView().findViewById(R.id.barcode)).setText("5701234567899");
        tapDone(activity);
        // Done makes the form show its fill-all-fields message within 3 seconds.
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.fill_all_fields)), 3000));
        // No disc report reached the service for this user.
        assertTrue(App.service().user("hasty").received.stream().noneMatch(r -> r.startsWith("ReportMissingDiscTitle")));
    }

    /** A cover photo the user gives up in the camera is not taken as the cover. */
    @Test
    public void aCoverPhotoCancelledInTheCameraLeavesTheCoverMissing() throws Exception {
        MainActivity activity = searchScreen("cameraquitter");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera permission is granted here as well as storage, ahead of the camera being chosen.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new harness.Gallery());
        View form = discReportForm(activity);
        // the front cover: the camera, left without a photo
        form.findViewById(R.id.cover_container).performClick();
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.camera)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.camera));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(App.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 3000));
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        // The camera option must start an image-capture intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Cancelling hands back RESULT_CANCELED with no data, so there is no photo for the front
        // cover.
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        App.waitFor(() -> false, 100);
        // the back cover from the gallery
        form.findViewById(R.id.cover_back_container).performClick();
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.photo_library)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.photo_library));
        pickInGallery(activity, "back");
        // With only the back cover picked, Done is tapped.
        tapDone(activity);

        // The app answers with the message that photos are required.
        assertTrue(AddingJobs.dialogText(), App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.missing_title_require_photos)), 3000));
        // No IsDiscTitleBarcodeOnSticker request reached the service for this user.
        assertTrue(App.service().user("cameraquitter").received.stream().noneMatch(r -> r.startsWith("IsDiscTitleBarcodeOnSticker")));
    }

    /** A camera permission request that ends without an answer (the request was interrupted). */
    @Test
    public void anInterruptedCameraPermissionRequestShowsThePermissionMessage() {
        // No permission is granted in this test; only the camera feature is switched on.
        MainActivity activity = searchScreen("interrupted");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openReport(activity, R.id.report_missing_disc);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.REPORT_MISSING_DISC_TITLE));
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.ok)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
        // The current fragment is cast so the test can deliver the permission result straight to
        // it.
        ReportMissingDiscFragment report = (ReportMissingDiscFragment) activity.getCurrentFragment();
        report.getView().findViewById(R.id.cover_container).performClick();
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.camera)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.camera));
        // the system hands back the front cover's request (2) with no results
        report.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[0]);
        // The app treats the empty result as no permission and shows its camera-permission
        // message.
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.dialog_camera_permission_denied)), 3000));
    }

    /** A movie and a TV series the user cannot find in IMDb, each reported on its own form. */
    @Test
    public void aMissingMovieAndAMissingTvSeriesReachTheService() {
        MainActivity activity = searchScreen("elementreporter");
        // Each row pairs a report button with the question its dialog asks; screens and titles
        // share the index, so pass 0 reports the movie "Glass Tides" and pass 1 the TV series
        // "Northern Watch".
        int[][] kinds = {{R.id.report_missing_movie, R.string.dialog_can_you_locate_movie_in_imdb},
                {R.id.report_missing_tv_series, R.string.dialog_can_you_locate_tv_series_in_imdb}};
        Screen[] screens = {Screen.REPORT_MISSING_MOVIE, Screen.REPORT_MISSING_TV_SERIES};
        String[] titles = {"Glass Tides", "Northern Watch"};
        for (int i = 0; i < 2; i++) {
            openReport(activity, kinds[i][0]);
            String question = activity.getString(kinds[i][1]);
            assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(question), 3000));
            // Answering no to the IMDb question leads to the manual form for that kind.
            AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.no));
            assertTrue(AddingJobs.waitForScreen(activity, screens[i]));
            View form = activity.getCurrentFragment().getView();
            ((EditText) form.findViewById(R.id.title)).setText(titles[i]);
            ((EditText) form.findViewById(R.id.production_year)).setText("2020");
            ((EditText) form.findViewById(R.id.website)).setText("https://example.org/" + i);
            // The country is chosen from its drop-down by its localized name.
            form.findViewById(R.id.country_container).performClick();
            pickFromDropDown(activity.getString(Country.DENMARK.nameResId));
            tapDone(activity);
            String submitted = activity.getString(R.string.report_submitted_prompt);
            assertTrue(AddingJobs.dialogText(), App.waitFor(() -> AddingJobs.dialogText().contains(submitted), 8000));
            // The submitted dialog is dismissed and the app must be back on the search screen,
            // where the next pass starts.
            AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
            assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
        }
        ServiceStub.User user = App.service().user("elementreporter");
        // Each kind is checked by its command prefix together with the title typed on its form.
        assertTrue(user.received.toString(), user.received.stream().anyMatch(r -> r.startsWith("ReportMissingMovie:") && r.contains("title=Glass Tides")));
        assertTrue(user.received.toString(), user.received.stream().anyMatch(r -> r.startsWith("ReportMissingTVSeries:") && r.contains("title=Northern Watch")));
    }

    /** A TV series the user finds in IMDb is reported by the id taken from the pasted IMDb address. */
    @Test
    public void aTvSeriesFoundInImdbIsReportedByItsId() {
        MainActivity activity = searchScreen("imdbreporter");
        openReport(activity, R.id.report_missing_tv_series);
        String question = activity.getString(R.string.dialog_can_you_locate_tv_series_in_imdb);
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(question), 3000));
        // Answering yes leads to the screen that asks for the IMDb id.
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.yes));
        assertTrue(AddingJobs.waitForScreen(activity, Screen.GET_IMDB_ID));
        // A full IMDb title address is pasted rather than a bare id.
        AddingJobs.editText(activity.getCurrentFragment().getView()).setText("https://www.imdb.com/title/tt7654321/");
        tapDone(activity);
        String submitted = activity.getString(R.string.report_submitted_prompt);
        assertTrue(AddingJobs.dialogText(), App.waitFor(() -> AddingJobs.dialogText().contains(submitted), 8000));
        // The recorded request must be exactly the command followed by the id alone, tt7654321,
        // taken from the pasted address.
        assertTrue(App.service().user("imdbreporter").received.contains("ReportMissingTVSeries: tt7654321"));
    }
}
