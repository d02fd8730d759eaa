/*
 * Robolectric tests run the sync jobs from MainActivity against ServiceStub accounts that
 * signedInUserOwning fills through the real API requests. syncFromSideMenu clicks the side menu's
 * sync item and waits on a SyncManager listener until the status result arrives and the label
 * reads synchronized. Later tests queue titles, clear the collection, hit the free edition's
 * limit, cancel mid-sync or point the service address at a port that does not answer, and check
 * both the service's item map and MovieDatabase. SyncManager.instance and MovieDatabase.instance
 * are shared across tests, so every listener is removed after use and the @After step waits for
 * idle before closing the database.
 */
package app.sync;

import static harness.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;
import app.database.MovieDatabase;
import app.model.BaseCollectionItem;
import app.model.Country;
import app.model.Disc;
import app.model.Language;
import app.model.MediaType2;
import app.model.OwnershipStatus;
import app.model.PersonalData;
import app.persons.SideJobs;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** The sync jobs, from the app's start against the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Named title ids used by the tests; ALL_TITLES holds six ids, among them the first two named
     * here.
     */
    static final String IRON_BLURAY = "9c4d5e60-0001-4000-8000-000000000001";
    static final String HARBOUR_DVD = "9c4d5e60-0003-4000-8000-000000000003";
    static final String QUIET_ORCHARD = "9c4d5e60-0007-4000-8000-000000000007";
    static final String[] ALL_TITLES = {IRON_BLURAY, "9c4d5e60-0002-4000-8000-000000000002", HARBOUR_DVD,
            "9c4d5e60-0004-4000-8000-000000000004", "9c4d5e60-0005-4000-8000-000000000005",
            "9c4d5e60-0006-4000-8000-000000000006"};

    /** Tests of this class share one process: each leaves the sync idle and the database closed for the next. */
    @After
    public void leaveTheSyncIdleAndTheDatabaseClosed() {
        // The database is closed only after the wait, which ends when the sync is idle or after 30
        // s; the wait's result is ignored.
        App.waitFor(() -> !SyncManager.instance.isBusy(), 30000);
        MovieDatabase.instance.close();
    }

    /** A user whose online collection holds the given titles, signed in on this device. */
    public static ServiceStub.User signedInUserOwning(String user, String... titleIds) {
        // createAccount returns the service object, used at the end to fetch this user's record.
        ServiceStub service = App.createAccount(user);
        // the personal data the app posts with a title it adds: an ownership group is always chosen
        PersonalData owned = new PersonalData();
        owned.setGroup(OwnershipStatus.OWNED_FOR_KEEPS);
        for (String id : titleIds) {
            ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
            add.addParam("titleid", id);
            add.addParam("addmovies", "true");
            // Each title is posted with the personal data XML built for its id as a disc, with
            // addmovies set.
            add.post(owned.toXmlString(id, MediaType2.DISC));
            // A failed add stops the test with the service's error message.
            if (!add.isSuccessful())
                throw new AssertionError(add.getErrorMessage());
        }
        return service.user(user);
    }

    /** Clicks the side menu's sync item and waits until the download has ended and the menu shows "synchronized". */
    public static void syncFromSideMenu(MainActivity activity) {
        // The listener overrides only onStatusResult, so the other SyncListener callbacks need
        // bodies of their own in SyncListener.
        AtomicReference<SyncManager.SyncMessage> end = new AtomicReference<>();
        SyncManager.SyncListener listener = new SyncManager.SyncListener() {
            @Override
            public void onStatusResult(SyncManager.SyncMessage result, SyncManager.SyncNotice p) {
                end.set(result);
            }
        };
        SyncManager.instance.addListener(listener);
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        String done = activity.getString(R.string.synchronized_);
        TextView label = activity.findViewById(R.id.drawer_item_progressbar_label);
        // Both conditions must hold: a status result has arrived and the manager is no longer
        // busy, with up to 60 s allowed.
        assertTrue(App.waitFor(() -> end.get() != null && !SyncManager.instance.isBusy(), 60000));
        // A null detail in the final status message marks a sync that ended without an error.
        assertEquals(null, end.get().getDetail());
        // The label can change after the sync ends, so it is polled; on failure its text is shown.
        assertTrue(label.getText().toString(), App.waitFor(() -> done.contentEquals(label.getText()), 5000));
        // Removed so that later tests on the shared manager do not feed this listener.
        SyncManager.instance.removeListener(listener);
    }

    @Test
    public void theSideMenusSyncFetchesTheOnlineCollectionIntoTheDatabaseAndShowsItsTime() {
        signedInUserOwning("sync1", IRON_BLURAY, HARBOUR_DVD);
        MainActivity activity = App.launch();
        java.util.List<String> seen = new java.util.ArrayList<>();
        // Progress events are turned into strings such as "check 3/3" or "COLLECTION 1/4", so the
        // assertion can look for exact entries.
        SyncManager.SyncListener progress = new SyncManager.SyncListener() {
            @Override
            public void onCountsChanged(int p, int total) {
                seen.add("check " + p + "/" + total);
            }

            @Override
            public void onStageProgress(SyncManager.SyncStage stage, int p, int total) {
                seen.add(stage + " " + p + "/" + total);
            }
        };
        SyncManager.instance.addListener(progress);
        // Settings is opened first, so the sync runs while another screen is shown; the counter
        // check below depends on that.
        activity.findViewById(R.id.drawer_item_settings).performClick();

        syncFromSideMenu(activity);

        // With two titles online the checks count reaches 3/3 and the collection stage runs from
        // 1/4 to 4/4; other entries are not checked.
        assertTrue(seen.toString(), seen.contains("check 3/3") && seen.contains("COLLECTION 1/4") && seen.contains("COLLECTION 4/4"));
        View timeRow = activity.findViewById(R.id.drawer_item_synchronized_datetime_row);
        TextView time = activity.findViewById(R.id.drawer_item_synchronized_datetime);
        assertEquals(View.VISIBLE, timeRow.getVisibility());
        assertFalse(time.getText().toString().isEmpty());
        assertTrue(MovieDatabase.instance.isItemKnown(IRON_BLURAY).getValue());
        assertTrue(MovieDatabase.instance.isItemKnown(HARBOUR_DVD).getValue());
        // the side menu counts the titles brought in, though the sync ran from the settings screen
        TextView counter = activity.findViewById(R.id.drawer_item_collection_counter);
        // A one second pause lets the side menu counter update; it must begin with "2", one for
        // each synced title.
        App.waitFor(() -> false, 1000);
        assertTrue(counter.getText().toString(), counter.getText().toString().startsWith("2"));

        // the collection screen lists the synced titles (stored with the ownership group the service sent)
        activity.showFragment(FragmentRouter.Screen.COLLECTION_VIEW);
        java.util.List<String> listed = new ArrayList<>();
        // The list is rebuilt on each poll because dbListener may still be null until the
        // collection screen attaches; the expected order puts Harbour Lights before The Iron
        // Meridian.
        assertTrue(App.waitFor(() -> {
            listed.clear();
            if (MovieDatabase.instance.dbListener != null)
                for (app.database.SectionIndex.SectionItem item : MovieDatabase.instance.dbListener.getFilteredItems())
                    listed.add(item.getTitle());
            return listed.size() == 2;
        }, 10000));
        assertEquals(java.util.List.of("Harbour Lights", "The Iron Meridian"), listed);
        assertTrue(App.waitFor(() -> texts(activity.getCurrentFragment().getView()).contains("Harbour Lights"), 10000));
        SyncManager.instance.removeListener(progress);
    }

    /** Waits for the latest dialog to be a new one and clicks its button. */
    static void answer(AlertDialog previous, int button) {
        // A dialog counts only if it is a new instance and showing, so a dialog that is still up
        // from before is not clicked twice.
        assertTrue(App.waitFor(() -> latestDialog() != null && latestDialog() != previous
                && latestDialog().isShowing(), 15000));
        latestDialog().getButton(button).performClick();
        App.waitFor(() -> false, 100);
    }

    static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean online(ServiceStub.User user, String id) {
        // The item map is read while holding the service object's monitor, as every other read of
        // it in this class does.
        synchronized (App.service()) {
            return user.items.containsKey(id);
        }
    }

    @Test
    public void aQueuedTitleIsSentAndThenStandsOnlineAndLocally() {
        // A first sync makes the device know the online collection before a new title is queued.
        ServiceStub.User user = signedInUserOwning("sync2", IRON_BLURAY);
        MainActivity activity = App.launch();
        syncFromSideMenu(activity);
        ArrayList<BaseCollectionItem> queue = new ArrayList<>();
        Disc disc = new Disc(HARBOUR_DVD);
        disc.setTitle("Harbour Lights");
        queue.add(disc);
        // A null return from addItemsToQueue means the title was queued.
        assertEquals(null, MovieDatabase.instance.addItemsToQueue(queue, new PersonalData(), Country.UNDEFINED, Language.ENGLISH));

        activity.showFragment(FragmentRouter.Screen.ADDING_QUEUE);
        App.waitFor(() -> false, 300);
        // The queue screen's resume button starts sending; the test then waits until the queue is
        // empty and the sync idle.
        activity.getCurrentFragment().getView().findViewById(R.id.resume_pause).performClick();

        assertTrue(App.waitFor(() -> !MovieDatabase.instance.hasItemsToAdd() && !SyncManager.instance.isBusy(), 30000));
        assertTrue(online(user, HARBOUR_DVD));
        assertTrue(MovieDatabase.instance.isItemKnown(HARBOUR_DVD).getValue());
    }

    @Test
    public void clearingTheCollectionEmptiesTheServiceAndTheDevice() {
        ServiceStub.User user = signedInUserOwning("sync5", IRON_BLURAY);
        MainActivity activity = App.launch();
        syncFromSideMenu(activity);
        activity.showFragment(FragmentRouter.Screen.CLEAR_COLLECTION_SETTINGS);
        App.waitFor(() -> false, 300);
        View screen = activity.getCurrentFragment().getView();
        // Checking the acknowledgement enables the clear button, which is found by its text.
        SideJobs.click(screen, activity.getString(R.string.pref_i_understand_that_all_titles_will_be_deleted));
        // The dialog shown before the clear is kept, so the wait below can tell the new
        // confirmation dialog from it.
        AlertDialog before = latestDialog();
        SideJobs.click(screen, activity.getString(R.string.clear_collection));
        assertTrue(App.waitFor(() -> latestDialog() != before && latestDialog().isShowing(), 15000));
        AlertDialog ask = latestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service must be empty before its answer is acknowledged; only OK on that answer
        // clears the device.
        assertTrue(App.waitFor(() -> {
            synchronized (App.service()) {
                return user.items.isEmpty();
            }
        }, 15000));
        // the service's answer is shown; its OK clears the device too
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        // countItems(false) must report zero items left on the device.
        assertEquals(Integer.valueOf(0), MovieDatabase.instance.countItems(false).getFirst());
    }

    @Test
    public void theFreeEditionKeepsTenItemsOfALargerOnlineCollectionAndAddsNoMore() {
        ServiceStub.User user = signedInUserOwning("sync7", ALL_TITLES);
        MainActivity activity = App.launch();
        syncFromSideMenu(activity);
        synchronized (App.service()) {
            // The six titles added give 11 items on the service, so its item count is not the
            // number of titles.
            assertEquals(11, user.items.size());
        }
        // The device keeps 10 of them, the free edition's cap, counted with countItems(true).
        assertEquals(Integer.valueOf(10), MovieDatabase.instance.countItems(true).getFirst());

        AtomicReference<SyncManager.SyncFailure> end = new AtomicReference<>();
        SyncManager.SyncListener listener = new SyncManager.SyncListener() {
            @Override
            public void onOperationFinished(SyncManager.SyncFailure result, SyncManager.SyncItemRequest params) {
                end.set(result);
            }
        };
        SyncManager.instance.addListener(listener);
        ArrayList<BaseCollectionItem> queue = new ArrayList<>();
        // One more title goes into the queue beyond the 10 the device already holds.
        queue.add(new Disc(QUIET_ORCHARD));
        MovieDatabase.instance.addItemsToQueue(queue, new PersonalData(), Country.UNDEFINED, Language.ENGLISH);
        activity.showFragment(FragmentRouter.Screen.ADDING_QUEUE);
        App.waitFor(() -> false, 300);
        activity.getCurrentFragment().getView().findViewById(R.id.resume_pause).performClick();

        assertTrue(App.waitFor(() -> end.get() != null, 30000));
        // The queued add must stop with FREE_LIMIT_REACHED, stay pending on the device and never
        // reach the service.
        assertEquals(SyncManager.StopReason.FREE_LIMIT_REACHED, end.get().getReason());
        assertTrue(MovieDatabase.instance.isPendingAdd(QUIET_ORCHARD));
        assertFalse(online(user, QUIET_ORCHARD));
        SyncManager.instance.removeListener(listener);
    }

    @Test
    public void aSyncTheUserCancelsFromTheSideMenuStops() throws InterruptedException {
        signedInUserOwning("sync9", IRON_BLURAY);
        MainActivity activity = App.launch();
        // The latch holds the sync's worker until the cancel click has been made, so the cancel
        // lands mid-sync.
        CountDownLatch cancelled = new CountDownLatch(1);
        AtomicReference<SyncManager.SyncSummary> result = new AtomicReference<>();
        SyncManager.SyncListener listener = new SyncManager.SyncListener() {
            @Override
            public void onCountsChanged(int progress, int total) {
                // the sync's worker waits here until the user has pressed cancel
                if (progress == 1) {
                    try {
                        cancelled.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so the worker's thread still sees the
                        // interruption.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void onCollectionResult(SyncManager.SyncSummary summary, SyncManager.SyncRequest request) {
                result.set(summary);
            }
        };
        SyncManager.instance.addListener(listener);
        View item = activity.findViewById(R.id.drawer_item_synchronized);
        View bar = activity.findViewById(R.id.drawer_item_progressbar);
        item.performClick();
        // A visible progress bar shows the sync is running; a second click on the same item
        // cancels it.
        assertTrue(App.waitFor(() -> bar.getVisibility() == View.VISIBLE, 10000));
        item.performClick();
        // The worker is released only after the cancel click, so it resumes into a cancelled sync.
        cancelled.countDown();

        assertTrue(App.waitFor(() -> result.get() != null, 15000));
        assertTrue(result.get().isCancelled());
        assertTrue(App.waitFor(() -> !SyncManager.instance.isBusy(), 10000));
        // A cancelled sync stores none of the collection on the device.
        assertFalse(MovieDatabase.instance.isItemKnown(IRON_BLURAY).getValue());
        SyncManager.instance.removeListener(listener);
    }

    @Test
    public void aServiceThatCannotBeReachedEndsTheSyncWithAMessageAndNothingStored() {
        signedInUserOwning("sync10", IRON_BLURAY);
        MainActivity activity = App.launch();
        // The service address comes from this system property; the old value is kept so it can be
        // put back.
        String url = System.getProperty("mymovies.service.url");
        AtomicReference<SyncManager.SyncSummary> result = new AtomicReference<>();
        SyncManager.SyncListener listener = new SyncManager.SyncListener() {
            @Override
            public void onCollectionResult(SyncManager.SyncSummary summary, SyncManager.SyncRequest request) {
                result.set(summary);
            }
        };
        SyncManager.instance.addListener(listener);
        // The address points at a local port where the sync cannot reach the service; the finally
        // block puts back the old one even if the wait fails.
        System.setProperty("mymovies.service.url", "http://127.0.0.1:9/");
        try {
            activity.findViewById(R.id.drawer_item_synchronized).performClick();
            // This is the longest wait in the class: the sync must report a result and go idle.
            assertTrue(App.waitFor(() -> result.get() != null && !SyncManager.instance.isBusy(), 90000));
        } finally {
            System.setProperty("mymovies.service.url", url);
        }
        assertFalse(result.get().getMessage() == null || result.get().getMessage().isEmpty());
        // the side menu keeps the sync-required title up, without a time
        TextView label = activity.findViewById(R.id.drawer_item_progressbar_label);
        App.waitFor(() -> false, 300);
        // After a failed sync the label still shows the sync-required title and the time row stays
        // hidden.
        assertEquals(activity.getString(R.string.scan_sync_req_title), label.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_item_synchronized_datetime_row).getVisibility());
        assertFalse(MovieDatabase.instance.isItemKnown(IRON_BLURAY).getValue());
        SyncManager.instance.removeListener(listener);
    }
}
