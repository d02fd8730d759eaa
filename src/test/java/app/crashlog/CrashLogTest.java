/*
 * Feeds an exception straight to the default uncaught-exception handler, which must be the app's
 * CrashHandler, and checks that a crash log was written. A later launch then offers the log in a
 * dialog. Accepting it sends a ReportCrash request to the stub service for the account, after
 * which the log is gone.
 */
package app.crashlog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.CrashHandler;
import harness.App;
import servicestub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    @Test
    public void anUncaughtExceptionIsLoggedAndOfferedToTheServiceAtTheNextStart() throws Exception {
        ServiceStub service = App.createAccount("crashy");

        // The handler the app installed at start writes the log, then hands on.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(String.valueOf(handler), handler instanceof CrashHandler);
        // The thread is never started; it only serves as the argument naming the crashed thread.
        Thread crashed = new Thread(() -> { });
        try {
            handler.uncaughtException(crashed, new IllegalStateException("boom"));
        } catch (RuntimeException handedOn) {
            // the earlier default handler may rethrow; the log is written before
        }
        // Checked before the launch, so the log must already be stored when the handler returns.
        assertTrue(CrashLog.INSTANCE.hasCrashLog());

        App.launch();
        assertTrue(App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        // The positive button accepts the offer and starts the report.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(App.waitFor(() -> service.user("crashy").received.stream().anyMatch(r -> r.startsWith("ReportCrash")), 10000));
        // Clearing the log may lag behind the request, so it is polled on its own.
        assertTrue(App.waitFor(() -> !CrashLog.INSTANCE.hasCrashLog(), 5000));
        assertFalse(CrashLog.INSTANCE.hasCrashLog());
    }
}
