/*
 * Checks the box set import in Robolectric. A signed-in user gets a box set added by a direct
 * service request and synced in. Opened from settings, the import screen lists the titles still to
 * add, and adding them must reach both the service and the local database. A second test picks out
 * threads by their stack frames to see that the import list's thumbnail work ends when the screen
 * is left.
 */
package app.boxsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;
import app.database.MovieDatabase;
import app.search3.AddingJobs;
import app.settings.SettingsUi;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** The titles of a box set in the collection imported from the box sets settings. */
@RunWith(RobolectricTestRunner.class)
public class BoxSetsJobsTest {
    /**
     * These title ids are shared by the harness's service data and the assertions. The two below
     * are the titles the import must add.
     */
    static final String BOX_SET = "9c4d5e60-0031-4000-8000-000000000031";
    static final String STARFALL = "9c4d5e60-0032-4000-8000-000000000032";
    static final String STARFALL_RETURNS = "9c4d5e60-0033-4000-8000-000000000033";

    /**
     * Starts a user-triggered collection sync and waits up to 20 seconds. The wait ends when the
     * sync manager is idle and every given disc id exists in the local database; with no ids,
     * idleness alone is enough.
     */
    private static void syncAndWait(String... discs) {
        SyncManager.INSTANCE.startCollectionSync(new SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED));
        assertTrue(App.waitFor(() -> {
            if (SyncManager.INSTANCE.isBusy())
                return false;
            for (String disc : discs)
                if (!MovieDatabase.INSTANCE.checkDiscItemExists(disc).getValue())
                    return false;
            return true;
        }, 20000));
    }

    /** The user signed in with the box set in the collection. */
    private static MainActivity launchWithTheBoxSet(String user) {
        MainActivity activity = AddingJobs.launchSignedIn(user);
        // the box set was added to the collection elsewhere (on the service's site); the app syncs it in
        ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
        // The title reaches the service by an ApiRequest, not through the app, so only the sync
        // brings it into the local database.
        add.addParam("titleid", BOX_SET);
        add.get();
        syncAndWait(BOX_SET);
        return activity;
    }

    /** Settings, box sets, import. */
    private static void openTheImport(MainActivity activity) {
        SettingsUi.openSettings(activity);
        SettingsUi.clickRow(activity, "IxraBexSetting");
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BOX_SETS_SETTINGS));
        SettingsUi.clickRow(activity, "ImportIxraBexSetting");
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BOX_SETS_IMPORT));
    }

    @Test
    public void theMissingTitlesOfABoxSetAreImportedIntoTheCollection() {
        MainActivity activity = launchWithTheBoxSet("boxer");
        openTheImport(activity);
        assertTrue(App.waitFor(() -> App.texts(activity.getCurrentFragment().getView()).contains("Starfall Returns"), 5000));
        Button addButton = activity.getCurrentFragment().getView().findViewById(R.id.add);
        // The button's count is the number of titles to import, here two.
        assertEquals(activity.getString(R.string.add) + " (2)", addButton.getText().toString());
        addButton.performClick();
        // Adding first asks for a group, and choosing Owned starts it.
        assertTrue(AddingJobs.waitForScreen(activity, Screen.GROUPS));
        AddingJobs.click(activity.getCurrentFragment().getView(), "Owned");

        // The check waits until the service holds both titles and AddingJobs reports the adding
        // finished. The sync then confirms both reached the local database.
        ServiceStub.User user = App.service().user("boxer");
        assertTrue(App.waitFor(() -> user.items.containsKey(STARFALL) && user.items.containsKey(STARFALL_RETURNS)
                && AddingJobs.addingEnded(), 20000));
        syncAndWait(STARFALL, STARFALL_RETURNS);
    }

    /** The import list's thumbnail threads that are running now. */
    private static Set<Thread> listWorkers() {
        // Any thread whose stack is currently inside a method named downloadThumbnails counts.
        Set<Thread> workers = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("downloadThumbnails")))
                workers.add(thread);
        });
        return workers;
    }

    @Test
    public void leavingTheImportScreenEndsItsListWorker() {
        MainActivity activity = launchWithTheBoxSet("boxleaver");
        // Workers already running before the import opens are excluded, so only threads started by
        // the import are watched.
        Set<Thread> earlier = listWorkers();
        openTheImport(activity);
        Set<Thread> workers = new HashSet<>();
        assertTrue(App.waitFor(() -> { workers.addAll(listWorkers()); workers.removeAll(earlier); return !workers.isEmpty(); }, 5000));

        activity.onBackPressed();
        assertTrue(AddingJobs.waitForScreen(activity, Screen.BOX_SETS_SETTINGS));
        // After going back, each collected worker must end within five seconds.
        assertTrue(App.waitFor(() -> workers.stream().noneMatch(Thread::isAlive), 5000));
    }
}
