/*
 * Two Robolectric tests call SyncManager.instance directly, with no UI, and watch its callbacks
 * through a Recorder listener. One runs a collection sync with no account signed in and expects a
 * summary carrying a message, with the manager no longer busy. The other calls stopAllSync before
 * starting, expects that sync to end cancelled, and then expects the stop flag cleared and the
 * status back at IDLE. Each test removes its listener at the end.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.request.SyncManager;
import harness.App;

/** The collection sync's error paths: a user who is not signed in, and a sync the user cancels. */
@RunWith(RobolectricTestRunner.class)
public class CollectionSyncTest {

    /**
     * The summary sits in an AtomicReference and the stop flag is volatile, so values set by the
     * sync's callbacks are seen by the test thread that polls them.
     */
    private static final class Recorder implements SyncManager.SyncListener {
        final AtomicReference<SyncManager.SyncSummary> result = new AtomicReference<>();
        volatile boolean stopped;

        @Override
        public void onCollectionResult(SyncManager.SyncSummary summary, SyncManager.SyncRequest request) {
            result.set(summary);
        }

        @Override
        public void onStopped() {
            stopped = true;
        }
    }

    @Test
    public void aSyncWithoutASignedInUserEndsWithTheServicesMessage() {
        // Launched with no account created, so the sync has no signed-in user.
        App.launch();
        Recorder recorder = new Recorder();
        SyncManager sync = SyncManager.instance;
        sync.addListener(recorder);
        sync.startCollectionSync(new SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED));

        assertTrue(App.waitFor(() -> recorder.result.get() != null, 15000));
        assertFalse(TextUtils.isEmpty(recorder.result.get().getMessage()));
        assertFalse(sync.isBusy());
        sync.removeListener(recorder);
    }

    @Test
    public void aCancelledSyncStopsAndReportsItselfCancelled() {
        App.launch();
        Recorder recorder = new Recorder();
        SyncManager sync = SyncManager.instance;
        sync.addListener(recorder);
        // The stop callback and the flag are both asserted straight after the call, so stopAllSync
        // sets them before it returns.
        sync.stopAllSync();
        assertTrue(recorder.stopped);
        assertTrue(sync.isStopped());

        // A sync started while the stop flag is set must end with a cancelled summary.
        sync.startCollectionSync(new SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED));
        assertTrue(App.waitFor(() -> recorder.result.get() != null, 15000));
        SyncManager.SyncSummary summary = recorder.result.get();
        assertNotNull(summary);
        assertTrue(summary.isCancelled());
        // the stop flag is cleared for the next sync, and the manager is idle again
        assertFalse(sync.isStopped());
        assertEquals(SyncManager.SyncStatus.IDLE, sync.getStatus());
        sync.removeListener(recorder);
    }
}
