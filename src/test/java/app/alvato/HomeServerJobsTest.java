package app.alvato;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.core.AppSettings;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import homestub.HomeServerStub;

/**
 * The home-server jobs of issue 14 that work from the app's start against the home-server
 * stand-in: the movie and music disc copies, their progress, and the finished copy in monitoring.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServerJobsTest {
    private static HomeServerStub server;
    /** A loopback address of this run's own, so test runs side by side on this machine keep apart. */
    private static final long RUN = 2 + ProcessHandle.current().pid() % 250;
    private static int testNumber = 0;
    /** Each test gets a fresh home server on a loopback address of its own. */
    private static String HOST;

    @Before
    public void startServer() throws Exception {
        // The app talks to the home server on its fixed ports 51414 (local) and 51415 (external).
        HOST = "127.0." + (10 + ++testNumber) + "." + RUN;
        server = HomeServerStub.start(HOST, 51414, 51415);
        HomeServerStub.percentPerSecond = 100;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static MainActivity launchConnected() {
        AppSettings.getInstance().getPreferences().edit()
                .putString("whs_local_host", HOST).putString("whs_host", HOST).commit();
        MainActivity activity = App.launch();
        activity.findViewById(R.id.drawer_item_server).performClick();
        App.waitFor(() -> screenOf(activity) == Screen.WHS, 3000);
        return activity;
    }

    private static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    private static void openServerPage(MainActivity activity, String key, Screen screen) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getCurrentFragment();
        settings.findPreference(key).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == screen, 3000));
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static String rowTexts(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        return sb.toString();
    }

    @Test
    public void movieAndMusicDiscCopiesShowTheirProgressAndTheFinishedMovieReachesMonitoring() {
        server.insertMovieDisc("Alien", "ALIEN_DISC");
        server.insertMusicDisc("Queen", "Innuendo", 12);
        MainActivity activity = launchConnected();

        openServerPage(activity, "ServerMovieAlvaTo", Screen.MOVIE_DISC_COPIER);
        String done = activity.getString(R.string.done);
        assertTrue(App.waitFor(() -> list(activity).getAdapter().getCount() > 0, 5000));
        assertTrue(rowTexts(list(activity)), rowTexts(list(activity)).contains("Alien"));
        // The copy's row follows its progress until it is done.
        assertTrue(rowTexts(list(activity)), App.waitFor(() -> rowTexts(list(activity)).contains(done), 12000));
        activity.onBackPressed();

        openServerPage(activity, "ServerMusicAlvaTo", Screen.MUSIC_DISC_COPIER);
        assertTrue(App.waitFor(() -> list(activity).getAdapter().getCount() > 0, 5000));
        assertTrue(rowTexts(list(activity)), rowTexts(list(activity)).contains("Innuendo"));
        assertTrue(rowTexts(list(activity)), App.waitFor(() -> rowTexts(list(activity)).contains(done), 12000));
        activity.onBackPressed();

        App.waitFor(() -> false, 1500);
        openServerPage(activity, "ServerMonitoring", Screen.MONITORING);
        assertTrue(App.waitFor(() -> rowTexts(list(activity)).contains("Alien"), 8000));
    }
}
