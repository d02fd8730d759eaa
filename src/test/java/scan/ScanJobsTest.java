/*
 * Robolectric tests that add discs through the batch barcode scanner, each built from helpers
 * called in order: openScanner signs a user in and reaches the scanner screen, scan feeds barcodes
 * to the scanner's device, done taps the toolbar action, resultsScreen waits for the results
 * screen and returns its view, and addToGroup confirms the batch into the Owned group. Each test
 * then polls the service stub's user record until the expected item ids appear and adding has
 * ended, because the adding goes on after the taps return.
 */
package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.barcodescanner.BarcodeScannerFragment;
import app.barcodescanner.BatchScanResultsFragment;
import app.util.FragmentRouter.Screen;
import app.search3.AddingJobs;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** Adding discs by scanning their barcodes with the scanner device's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    /**
     * Item ids under which the service stub's user records an added disc; the tests look them up
     * in user.items.
     */
    static final String HARBOUR_DVD = "9c4d5e60-0003-4000-8000-000000000003";
    static final String IRON_DVD = "9c4d5e60-0002-4000-8000-000000000002";
    static final String ORBIT = "9c4d5e60-0017-4000-8000-000000000017";
    static final String ORBIT_CUT = "9c4d5e60-0018-4000-8000-000000000018";

    static MainActivity openScanner(String user) {
        MainActivity activity = AddingJobs.launchSignedIn(user);
        // the user allows the camera
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddingJobs.clickAdd(activity, R.id.fab_batch_scanner);
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BARCODE_SCANNER));
        return activity;
    }

    static void scan(String barcode) {
        BarcodeScannerFragment.getDevice().scanBarcode(barcode, "EAN13");
        // The condition is never true, so this always waits the full 1500 ms, which gives the app
        // time to handle the scanned code before the next step.
        App.waitFor(() -> false, 1500);
    }

    static void done(MainActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns whether a menu item with that id was found and run, so a
        // missing done action fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
    }

    /** Checks the row showing the title. */
    static void select(View root, String title) {
        View v = App.find(root, title);
        // Climbs from the matching text view to the first ancestor that holds a select button,
        // which is the row; the loop has no limit of its own and relies on such a row existing.
        while (v.findViewById(R.id.select_button) == null)
            v = (View) v.getParent();
        v.findViewById(R.id.select_button).performClick();
        App.waitFor(() -> false, 200);
    }

    static View resultsScreen(MainActivity activity) {
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BATCH_SCAN_RESULTS));
        // A fixed 1000 ms pause after the screen appears, so its list is filled before the caller
        // reads it.
        App.waitFor(() -> false, 1000);
        return activity.getCurrentFragment().getView();
    }

    /** Adds the batch to the collection: the results' add button, then the group. */
    static void addToGroup(MainActivity activity, View results) {
        results.findViewById(R.id.add).performClick();
        // The message joins the current screen, any dialog text and the results' texts, so a
        // failure shows where the flow stopped.
        assertTrue(AddingJobs.screenOf(activity) + " " + AddingJobs.dialogText() + App.texts(results), AddingJobs.waitForScreen(activity, Screen.GROUPS));
        AddingJobs.click(activity.getCurrentFragment().getView(), "Owned");
    }

    @Test
    public void aScannedBarcodeIsAddedWithItsMatch() {
        MainActivity activity = openScanner("scanner");
        scan("5051892000035");
        done(activity, R.id.action_bar_btn_done);
        View results = resultsScreen(activity);
        // One scan with one match gives the add label followed by (1).
        assertEquals(activity.getString(R.string.add) + " (1)", ((TextView) results.findViewById(R.id.add)).getText().toString());
        assertTrue(App.texts(results).contains("Harbour Lights"));
        addToGroup(activity, results);
        ServiceStub.User user = App.service().user("scanner");
        // Waits up to 15 s for both the item in the service's record and the end of the adding.
        assertTrue(App.waitFor(() -> user.items.containsKey(HARBOUR_DVD) && AddingJobs.addingEnded(), 15000));
    }

    @Test
    public void aBatchOfScansWithAnAmbiguousBarcodeAddsTheReleasePicked() {
        MainActivity activity = openScanner("batcher");
        scan("883929000028");
        // two releases carry this barcode: the user picks one
        scan("5709000000077");
        // The ambiguous code brings up the results screen as a picker before the batch is done;
        // picking a release and tapping add returns to the scanner.
        View pick = resultsScreen(activity);
        select(pick, "Quiet Orbit: Director's Cut");
        pick.findViewById(R.id.add).performClick();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BARCODE_SCANNER));
        done(activity, R.id.action_bar_btn_done);
        View results = resultsScreen(activity);
        // Two: the first code's single match plus the picked release.
        assertEquals(activity.getString(R.string.add) + " (2)", ((TextView) results.findViewById(R.id.add)).getText().toString());
        addToGroup(activity, results);
        ServiceStub.User user = App.service().user("batcher");
        assertTrue(App.waitFor(() -> user.items.containsKey(IRON_DVD) && user.items.containsKey(ORBIT_CUT) && AddingJobs.addingEnded(), 15000));
        // The release that was not picked must not be added.
        assertTrue(!user.items.containsKey(ORBIT));
    }
}
