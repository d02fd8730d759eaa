/*
 * Drives MainActivity's home-server screens against a HomeServerStub that each test starts in
 * @Before on its own loopback address and stops in @After. launchConnected and startConnected
 * store that address in the preferences, start the app and open the server screen; screenOf
 * identifies the current screen through TitledScreen, and rowTexts reads a list's rows from its
 * adapter. turn changes the orientation through the ActivityController, so the tests can check
 * that a page survives the new activity while a reply is still due. Other tests cover the
 * connection form, queueing a conversion, and a download that needs the device to be on Wi-Fi.
 */
package app.homeserver;

import static harness.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionFragment;
import app.core.AppSettings;
import app.database.MovieDatabase;
import app.model.Disc;
import app.model.OwnershipStatus;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import homestub.HomeServerStub;

/**
 * The home-server jobs, from the app's start against the home-server stand-in:
 * connecting, the movie and music disc copies with their progress and monitoring, a copy's
 * properties, queueing a conversion, and downloading a title to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeServerJobsTest {
    private static HomeServerStub server;
    /** A loopback address of this run's own, so test runs side by side on this machine keep apart. */
    private static final long RUN = 2 + ProcessHandle.current().pid() % 250;
    /**
     * Static, so it keeps counting across the per-test instances that JUnit creates, and each test
     * gets a different third byte.
     */
    private static int testNumber = 0;
    /** Each test gets a fresh home server on a loopback address of its own. */
    private static String HOST;

    @Before
    public void startServer() throws Exception {
        // The app talks to the home server on its fixed ports 51414 (local) and 51415 (external).
        HOST = "127.0." + (10 + ++testNumber) + "." + RUN;
        server = HomeServerStub.start(HOST, 51414, 51415);
        // A static of the stub class, set again on every start; the copy-progress waits of up to
        // 12 s depend on this rate.
        HomeServerStub.percentPerSecond = 100;
    }

    @After
    public void stopServer() {
        // Runs after each test whether it passed or failed, so no server stays on its address.
        server.stop();
    }

    private static MainActivity launchConnected() {
        return startConnected().get();
    }

    /** As launchConnected, keeping the activity's controller, for a test that turns the device. */
    private static ActivityController<MainActivity> startConnected() {
        // Both host keys are written, and commit writes them synchronously, so the app started
        // next finds them.
        AppSettings.getInstance().getPreferences().edit()
                .putString("whs_local_host", HOST).putString("whs_host", HOST).commit();
        ActivityController<MainActivity> controller = App.start();
        controller.get().findViewById(R.id.drawer_item_server).performClick();
        // Returns after the server screen shows or after 3 s; callers check the screen themselves.
        App.waitFor(() -> screenOf(controller.get()) == Screen.WHS, 3000);
        return controller;
    }

    /** The device turns: a new activity, with the screens restored in it. */
    private static MainActivity turn(ActivityController<MainActivity> controller) {
        // Copies the current configuration and flips it: landscape becomes portrait, and any other
        // value becomes landscape.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The controller recreates the activity, so get() now returns a new MainActivity with
        // restored fragments.
        controller.configurationChange(turned);
        return controller.get();
    }

    private static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        // Gives null for a fragment that is not a TitledScreen, so the waits below simply keep
        // polling.
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    private static void openServerPage(MainActivity activity, String key, Screen screen) {
        // Assumes the current fragment is the server's preference page; callers first wait for the
        // WHS screen.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getCurrentFragment();
        settings.findPreference(key).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == screen, 3000));
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
    }

    private static String rowTexts(ListView list) {
        // The list is measured and laid out at 480 by 2000 pixels before its rows are read, and
        // the tests later click getChildAt(0).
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
        // Both copies are on the server before the app connects, so each copier page has a row as
        // soon as it loads.
        server.insertMusicDisc("Queen", "Innuendo", 12);
        MainActivity activity = launchConnected();

        openServerPage(activity, "ServerMovieAlvaTo", Screen.MOVIE_DISC_COPIER);
        // Read from the app's resources, so it matches whatever text the row shows at the end of a
        // copy.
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

        // A fixed 1.5 s pause before monitoring is opened.
        App.waitFor(() -> false, 1500);
        openServerPage(activity, "ServerMonitoring", Screen.MONITORING);
        // Monitoring lists the movie copy that finished on the movie copier page.
        assertTrue(App.waitFor(() -> rowTexts(list(activity)).contains("Alien"), 8000));
    }

    @Test
    public void eachServerPageOutlivesATurnWhileItsListLoads() {
        server.insertMovieDisc("Alien", "ALIEN_DISC");
        server.insertMusicDisc("Queen", "Innuendo", 12);
        ActivityController<MainActivity> controller = startConnected();
        // keys[i] opens screens[i]; the two arrays must stay in the same order and have the same
        // length.
        String[] keys = {"ServerDownloads", "ServerMovieAlvaTo", "ServerMusicAlvaTo", "ServerMonitoring", "ServerVideoConverter"};
        Screen[] screens = {Screen.DOWNLOADS, Screen.MOVIE_DISC_COPIER, Screen.MUSIC_DISC_COPIER, Screen.MONITORING, Screen.VIDEO_CONVERTER};
        for (int i = 0; i < keys.length; i++) {
            Screen screen = screens[i];
            ((PreferenceFragmentCompat) controller.get().getCurrentFragment()).findPreference(keys[i]).performClick();
            // The page shows and asks the server for its list; the device turns before the answer.
            assertEquals(screen, screenOf(controller.get()));
            MainActivity turned = turn(controller);
            // After the turn, the new activity must restore the same page within 3 s.
            assertTrue(screen + " " + screenOf(turned), App.waitFor(() -> screenOf(turned) == screen, 3000));
            // The answer to the page before the turn arrives.
            App.waitFor(() -> false, 1500);
            assertEquals(screen, screenOf(turned));
            // Going back to the server screen is required, because the next pass casts the current
            // fragment to the preference page.
            turned.onBackPressed();
            assertTrue(App.waitFor(() -> screenOf(turned) == Screen.WHS, 3000));
        }
    }

    @Test
    public void aCopysPropertiesOutliveATurnWhileTheyLoad() {
        server.insertMovieDisc("Alien", "ALIEN_DISC");
        ActivityController<MainActivity> controller = startConnected();
        MainActivity activity = controller.get();
        openServerPage(activity, "ServerMovieAlvaTo", Screen.MOVIE_DISC_COPIER);
        String done = activity.getString(R.string.done);
        // Waits until the copy is done, so the row opens the properties of a finished copy.
        assertTrue(App.waitFor(() -> list(activity).getAdapter() != null && rowTexts(list(activity)).contains(done), 12000));

        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        // The properties screen shows and asks for the copy's details; the device turns first.
        assertEquals(Screen.SERVER_ITEM_PROPERTIES, screenOf(activity));
        MainActivity turned = turn(controller);
        assertTrue(App.waitFor(() -> screenOf(turned) == Screen.SERVER_ITEM_PROPERTIES
                && texts(turned.getCurrentFragment().getView()).contains("ALIEN_DISC"), 5000));
        // The thumbnails asked for before and after the turn arrive.
        App.waitFor(() -> false, 1500);
        assertEquals(Screen.SERVER_ITEM_PROPERTIES, screenOf(turned));
    }

    @Test
    public void decliningAnAddressThatOnlyAnswersLocallyClosesTheConnectingMessage() {
        MainActivity activity = App.launch();
        View form = connectionForm(activity);
        ((EditText) form.findViewById(R.id.local_host_name)).setText(HOST);
        // Nothing answers at the external address entered.
        ((EditText) form.findViewById(R.id.remote_host_name)).setText("127.0.9." + RUN);
        // The fragment prepares a menu built here, and the done action is then performed on that
        // menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getCurrentFragment().onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_btn_done, 0);

        String ask = activity.getString(R.string.internal_only_confirmation);
        // Up to 15 s for the question about an address that only answers locally; the message
        // shows any other dialog's text instead.
        assertTrue(dialogText(), App.waitFor(() -> dialogText().contains(ask), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's pending work, so anything the decline posts takes effect before
        // the checks.
        ShadowLooper.idleMainLooper();

        // The form stays usable: no connecting message is left on it.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        assertEquals(Screen.WHS_CONNECTION, screenOf(activity));
        // The external host is not saved when the user declines.
        assertEquals("", AppSettings.getInstance().getPreferences().getString("whs_host", ""));
    }

    /** Settings → the home server's connection form. */
    private static View connectionForm(MainActivity activity) {
        activity.findViewById(R.id.drawer_item_settings).performClick();
        App.waitFor(() -> screenOf(activity) == Screen.SETTINGS, 3000);
        ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("WHSSetting").performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.WHS_CONNECTION, 3000));
        return activity.getCurrentFragment().getView();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog exists yet, so contains() stays false until one appears.
        return d == null ? "" : String.valueOf(texts(d.getWindow().getDecorView()));
    }

    @Test
    public void connectsToTheHomeServerByItsAddressesFromSettings() {
        MainActivity activity = App.launch();
        View form = connectionForm(activity);
        ((EditText) form.findViewById(R.id.local_host_name)).setText(HOST);
        ((EditText) form.findViewById(R.id.remote_host_name)).setText(HOST);
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getCurrentFragment().onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_btn_done, 0);

        // Both addresses answer (local on 51414, external on 51415): both are kept, and the
        // server is asked for its remote bridge devices.
        String none = activity.getString(R.string.no_remote_bridge_devices_found);
        // The no-remote-bridge-devices dialog shows that the connection finished and the device
        // list was asked for.
        assertTrue(dialogText(), App.waitFor(() -> dialogText().contains(none), 15000));
        assertEquals(HOST, AppSettings.getInstance().getPreferences().getString("whs_local_host", ""));
        assertEquals(HOST, AppSettings.getInstance().getPreferences().getString("whs_host", ""));
        // The message is the server's log of requests, so a failure shows what was actually asked.
        assertTrue(server.received().toString(), server.received().toString().contains("listremotebridgedevices"));
    }

    @Test
    public void aCopysRowOpensItsPropertiesAndItsMenuQueuesItForConversion() {
        server.insertMovieDisc("Alien", "ALIEN_DISC");
        MainActivity activity = launchConnected();
        openServerPage(activity, "ServerMovieAlvaTo", Screen.MOVIE_DISC_COPIER);
        String done = activity.getString(R.string.done);
        assertTrue(App.waitFor(() -> list(activity).getAdapter() != null && rowTexts(list(activity)).contains(done), 12000));

        list(activity).performItemClick(list(activity).getChildAt(0), 0, 0);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.SERVER_ITEM_PROPERTIES, 3000));
        assertTrue(App.waitFor(() -> texts(activity.getCurrentFragment().getView()).contains("ALIEN_DISC"), 5000));
        // The Java literal stands for the path \\SERVER\Movies\Alien, with two leading
        // backslashes.
        assertTrue(texts(activity.getCurrentFragment().getView()).contains("\\\\SERVER\\Movies\\Alien"));
        // Its thumbnail follows; the screen takes it only while it is shown.
        assertTrue(App.waitFor(() -> ((android.widget.ImageView) activity.findViewById(R.id.whs_properties_thumb)).getDrawable() != null, 5000));
        activity.onBackPressed();

        // Back on the copier, the wait also covers the list being reloaded with the finished row.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MOVIE_DISC_COPIER && rowTexts(list(activity)).contains(done), 8000));
        list(activity).showContextMenuForChild(list(activity).getChildAt(0));
        // A 200 ms pause lets the context menu dialog appear.
        App.waitFor(() -> false, 200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(App.waitFor(() -> server.conversions().size() == 1, 5000));
        activity.onBackPressed();

        App.waitFor(() -> screenOf(activity) == Screen.WHS, 3000);
        openServerPage(activity, "ServerVideoConverter", Screen.VIDEO_CONVERTER);
        // The converter page lists the queued copy by title.
        assertTrue(App.waitFor(() -> list(activity).getAdapter() != null && rowTexts(list(activity)).contains("Alien"), 8000));
    }

    @Test
    public void downloadsATitleFromItsDetailsAndListsItInDownloads() {
        // The device is on Wi-Fi, where downloads are allowed.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = Shadows.shadowOf(cm);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        network.setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // The credentials and the list view type are stored before launch, so the started app uses
        // both.
        AppSettings.getInstance().setCredentials("viewer", "secret");
        AppSettings.getInstance().setCollectionViewType(CollectionFragment.CollectionViewType.LIST);
        MainActivity activity = launchConnected();
        // Waits until the database listener exists and no lookup provider is set, before the title
        // is saved.
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        // A title in the collection, stored as the sync stores it.
        Disc disc = new Disc("T1000");
        disc.setTitle("Alien");
        disc.setMediaType("DVD");
        disc.getPeople().setGroup(OwnershipStatus.OWNED_FOR_KEEPS);
        disc.saveToDatabase();
        MovieDatabase.INSTANCE.loadDatabase(activity, "");
        activity.showFragment(Screen.COLLECTION_VIEW);
        // Passes when the collection screen shows and the reloaded database holds exactly the one
        // saved title.
        App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment
                && MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getTitles().size() == 1, 5000);
        ((CollectionFragment) activity.getCurrentFragment()).onItemClicked("T1000");
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, 3000));
        // A fixed 500 ms pause before the menu is prepared.
        App.waitFor(() -> false, 500);

        // The details' overflow menu: Download.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getCurrentFragment().onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        // The overflow action shows a popup window, and the download entry is clicked inside its
        // content view.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.menu_item_download).performClick();
        // The download must create this file in the app's movies folder, named from the title's
        // id.
        java.io.File file = new java.io.File(app.database.StorageManager.INSTANCE.getMoviesFolder(), "T1000(1).mp4");
        // Up to 10 s for the file; a failure message shows the requests the server received.
        assertTrue(server.received().toString(), App.waitFor(file::exists, 10000));

        activity.findViewById(R.id.drawer_item_server).performClick();
        App.waitFor(() -> screenOf(activity) == Screen.WHS, 3000);
        openServerPage(activity, "ServerDownloads", Screen.DOWNLOADS);
        // The downloads page lists the title that was just downloaded.
        assertTrue(App.waitFor(() -> rowTexts(list(activity)).contains("Alien"), 5000));
    }
}
