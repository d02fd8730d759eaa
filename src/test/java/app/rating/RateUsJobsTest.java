/*
 * Checks the rating prompt that appears when the app returns from the title search to the
 * collection. The test seeds 100 titles plus the open-count and last-crash preferences, then
 * returns from search three times. The prompt stays hidden without Wi-Fi, shows once the active
 * network reports Wi-Fi, and after Not now the open count is reset to zero so the next return
 * shows nothing. searchAndReturn is the trigger, and promptShown recognises the prompt by its
 * not_now view.
 */
package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.model.Disc;
import app.settings.PreferenceKey;
import app.settings.SettingsUi;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The rating prompt after a title search, by its rules (no Play Store here: the app's own dialog). */
@RunWith(RobolectricTestRunner.class)
public class RateUsJobsTest {

    /** Back from the title search to the collection, as after adding a title. */
    private static void searchAndReturn(MainActivity activity) {
        // Each step is followed by idling the main looper, so the fragment change and any dialog
        // it posts have happened before the caller checks.
        activity.showFragment(Screen.SEARCH_ITEM);
        ShadowLooper.idleMainLooper();
        activity.popBackIfNotCollection(activity.getCurrentFragment());
        ShadowLooper.idleMainLooper();
    }

    private static boolean promptShown(MainActivity activity) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog counts only if it is showing and holds a not_now view, so any
        // other alert is ignored.
        return d != null && d.isShowing() && d.findViewById(R.id.not_now) != null;
    }

    @Test
    public void thePromptWaitsForWifiAndEnoughOpensAndNotNowStartsTheCountAgain() {
        MainActivity activity = SettingsUi.launchSignedIn("rate-user");
        activity.showFragment(Screen.COLLECTION_VIEW);
        // The free edition asks only users whose collection holds 100 titles.
        for (int i = 0; i < 100; i++) {
            Disc disc = new Disc("R" + (1000 + i));
            disc.setTitle("Title " + i);
            disc.setMediaType("DVD");
            disc.saveToDatabase();
        }
        MovieDatabase.INSTANCE.loadDatabase(activity, "");
        // The wait passes only once the listener's selected index reaches at least 100, matching
        // the 100 saved titles.
        assertTrue(App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getSelectedIndex() >= 100, 10000));
        // Sets the open count to 10 and the last crash to 8 days ago: 8 × 86,400,000 ms. commit
        // writes the values synchronously, so they are in place before the next return from
        // search.
        AppSettings.getInstance().getPreferences().edit()
                .putInt(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name(), 10)
                .putLong(PreferenceKey.RATE_US_LAST_TIME_CRASH_OCCURRED.name(), System.currentTimeMillis() - 8L * 86_400_000L)
                .commit();

        searchAndReturn(activity);
        // The active network does not report Wi-Fi yet, so the other conditions alone must not
        // bring up the prompt.
        assertFalse(promptShown(activity)); // no Wi-Fi

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network's capabilities as Wi-Fi; with everything else unchanged, the
        // next return is expected to prompt.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        searchAndReturn(activity);
        assertTrue(promptShown(activity));

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.not_now).performClick();
        ShadowLooper.idleMainLooper();
        // Not now resets the open count to 0, which is why the following return shows no prompt.
        assertEquals(0, AppSettings.getInstance().getPreferences().getInt(PreferenceKey.RATE_US_TIMES_APP_WAS_OPENED.name(), 0));
        searchAndReturn(activity);
        assertFalse(promptShown(activity));
    }
}
