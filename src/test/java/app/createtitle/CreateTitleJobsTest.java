/*
 * Drives the create-title path from the search screen as a signed-in account: the one-time
 * warning, a typed title, and a front cover taken with the camera. The test plays the camera by
 * writing a JPEG to the path the form chose and returning RESULT_OK. Done must then be enabled.
 * Finishing must show the success message, leave one item in the stub service account with two
 * UploadFileV2 requests, and return to the search screen.
 */
package app.createtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import app.search3.AddingJobs;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** A title of the user's own, with a front cover from the camera, created from the search screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateTitleJobsTest {

    /** Where the camera was told to write: the camera is outside the app, so the test plays it. */
    private static String frontCoverPath(CreateTitleFragment form) {
        // The path is a private field read by reflection; any reflection failure becomes an
        // AssertionError that fails the test.
        try {
            Field f = CreateTitleFragment.class.getDeclaredField("frontCoverPath");
            f.setAccessible(true);
            return (String) f.get(form);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCustomTitleWithAFrontCoverReachesTheServiceAndTheCollection() throws Exception {
        MainActivity activity = AddingJobs.launchSignedIn("creator");
        // Reports a camera and grants its permission so the camera choice can start a capture.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddingJobs.clickAdd(activity, R.id.fab_search_item);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
        activity.findViewById(R.id.create_title_button).performClick();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.CUSTOM_DISC_TITLE));
        // the one-time warning, then the form
        assertTrue(App.waitFor(() -> AddingJobs.dialogText().contains(activity.getString(R.string.create_title_warning)), 3000));
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
        CreateTitleFragment form = (CreateTitleFragment) activity.getCurrentFragment();
        View root = form.getView();
        ((EditText) root.findViewById(R.id.et_title)).setText("Our Summer Holiday");

        // the front cover from the camera: the camera writes a picture where it was told to
        root.findViewById(R.id.front_cover_container).performClick();
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.camera));
        ShadowActivity shadow = shadowOf(activity);
        // The path is set once the form starts the capture, so waiting for it also waits for the
        // started activity read on the next line.
        assertTrue(App.waitFor(() -> frontCoverPath(form) != null, 3000));
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        File shot = new File(frontCoverPath(form));
        // The folder may not exist yet, and FileOutputStream does not create missing folders.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Writes a blank 400 by 600 bitmap to that path as a JPEG at quality 90.
            Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture intent with no data, so the picture can only come
        // from the path the form chose.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Once the cover is set, its placeholder label is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.front_cover_label).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_btn_done).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);

        // The success text is the string resource with the typed title formatted into it.
        String created = String.format(activity.getString(R.string.title_was_created_successfully), "Our Summer Holiday");
        // Waits up to 20000 ms while the creation goes through the stub service; the current
        // dialog text serves as the failure message.
        assertTrue(AddingJobs.dialogText(), App.waitFor(() -> AddingJobs.dialogText().contains(created), 20000));
        ServiceStub.User user = App.service().user("creator");
        assertEquals(1, user.items.size());
        // Exactly two upload requests must arrive; if not, the received list is printed.
        assertTrue(user.received.toString(), user.received.stream().filter(r -> r.startsWith("UploadFileV2")).count() == 2);
        AddingJobs.click(AddingJobs.dialogView(), activity.getString(R.string.ok));
        assertTrue(AddingJobs.waitForScreen(activity, Screen.SEARCH_ITEM));
    }
}
