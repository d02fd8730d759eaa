/*
 * Drives the remote-control features end to end against stub players: a HomeServerStub that holds
 * the player add-in, the web service and bridge entries, a DuneStub on port 80, and an XbmcStub on
 * a free port. The helpers walk settings to the remote settings and the add-player form. They set
 * EditTextPreferences through their change listeners, fire the form's done action, open the remote
 * from the drawer and tap tagged buttons with touch events; assertions then read what the stubs
 * recorded. Tests share the stubs, the ServerManager singleton and the preferences. Some tests
 * clear the singleton by reflection or remove earlier players, so that state from an earlier test
 * does not decide the result.
 */
package remote;

import static harness.App.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.ServerManager;
import app.settings.SettingsUi;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlButton;
import harness.App;
import homestub.DuneStub;
import homestub.HomeServerStub;
import homestub.XbmcStub;

/**
 * The media-player jobs, from the app's start: adding WMC, Dune and XBMC players by
 * address on the remote settings screen, and the remote control driving the chosen player.
 * The Dune stand-in runs on port 80, the port the app's Dune address check allows (a bare IP).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    private static HomeServerStub homeServer;
    /** A loopback address of this run's own, so test runs side by side on this machine keep apart. */
    static final String HOST = "127.0.1." + (2 + ProcessHandle.current().pid() % 250);
    private static DuneStub dune;
    private static XbmcStub xbmc;

    @BeforeClass
    public static void startPlayers() throws Exception {
        // The host PC's Media Center add-in answers on 51408, its web service on 51414.
        homeServer = HomeServerStub.start(HOST, 51414, 51415, 51408);
        // Binding the DuneStub to port 80 on HOST keeps each run apart on its own loopback
        // address.
        dune = DuneStub.start(HOST, 80);
        // Port 0 lets the stub take a free port; tests read it back with xbmc.port().
        xbmc = XbmcStub.start(0, null, null);
    }

    @AfterClass
    public static void stopPlayers() {
        // All three stubs are stopped once, after the class's last test.
        homeServer.stop();
        dune.stop();
        xbmc.stop();
    }

    private static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        // Returns null when there is no fragment or it is not a TitledScreen, so a wait that
        // compares screens polls instead of throwing.
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    private static MainActivity launchWithRemoteOn() {
        return startWithRemoteOn().get();
    }

    private static ActivityController<MainActivity> startWithRemoteOn() {
        // Written with commit() before the activity is built, so the start reads the remote as
        // enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_remote_enable", true).commit();
        return App.start();
    }

    /** The unlimited edition, as the service confirms a purchase; the free edition pauses the remote every 10 keys. */
    private static void setPaid() {
        app.core.AppSettings.getInstance().getPreferences().edit().putBoolean("PPCS", true).commit();
    }

    /** Side menu: Remote; with several players known, the remote asks which one to drive. */
    private static void openRemoteOn(MainActivity activity, String playerName) {
        // Uses the Remote item of the drawer; MainActivityTest shows that item hidden for a new
        // user.
        activity.findViewById(R.id.drawer_item_remote).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE, 3000));
        App.waitFor(() -> false, 200);
        // After 200 ms, a player chooser is used only if the latest dialog is a showing
        // AlertDialog with a list. Otherwise, or when no row's text equals playerName, nothing is
        // clicked, and the remote stays on the player it opened with.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null) {
            android.widget.ListView lv = ((AlertDialog) d).getListView();
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (playerName.equals(String.valueOf(lv.getAdapter().getItem(i))))
                    lv.performItemClick(null, i, i);
        }
    }

    /** Side menu: Settings, then the remote control row, then "add player" and the kind chosen. */
    private static PreferenceFragmentCompat openAddPlayer(MainActivity activity, int kind, Screen screen) {
        // kind is the row index in the add-player chooser. The tests pair 0 with WMC, 1 with Dune,
        // 2 with XBMC and 3 with the Dune bridge form, by the screen each expects.
        activity.findViewById(R.id.drawer_item_settings).performClick();
        App.waitFor(() -> screenOf(activity) == Screen.SETTINGS, 3000);
        ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("RemoteControlSetting").performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 3000));
        ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("key_add_player").performClick();
        App.waitFor(() -> false, 100);
        // Assumes the latest dialog is the kind chooser that key_add_player opened.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, kind, kind);
        assertTrue(App.waitFor(() -> screenOf(activity) == screen, 3000));
        return (PreferenceFragmentCompat) activity.getCurrentFragment();
    }

    private static void type(PreferenceFragmentCompat screen, String key, String value) {
        EditTextPreference pref = screen.findPreference(key);
        // The change listener runs first, as it does for a user's edit; a value it rejects leaves
        // the preference unchanged.
        if (pref.callChangeListener(value))
            pref.setText(value);
    }

    /** Adds a Dune player at HOST by the remote settings' add form, as a user does; returns on the remote settings. */
    private static MainActivity addDunePlayer(String name) {
        MainActivity activity = launchWithRemoteOn();
        PreferenceFragmentCompat add = openAddPlayer(activity, 1, Screen.ADD_DUNE_PLAYER_SETTINGS);
        type(add, "DunePlayerServerName", name);
        type(add, "DunePlayerServerIp", HOST);
        pressAdd(activity, add);
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));
        return activity;
    }

    private static void pressAdd(MainActivity activity, PreferenceFragmentCompat screen) {
        // Builds a menu, lets the form prepare it, and fires the done item, without any toolbar
        // being drawn.
        MenuBuilder menu = new MenuBuilder(activity);
        screen.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_btn_done, 0);
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog has been shown. Otherwise it returns the dialog's visible
        // texts printed as a list, used both in assertion messages and for contains checks.
        return dialog == null ? "" : String.valueOf(texts(dialog.getWindow().getDecorView()));
    }

    private static List<View> taggedButtons(View view) {
        List<View> out = new ArrayList<>();
        // A button's String tag is what the tests expect it to send: an IR code for the Dune
        // remote, a key name for WMC, an action for XBMC.
        if (view.getTag() instanceof String && (view instanceof RemoteControlButton || view instanceof android.widget.Button))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(taggedButtons(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static void tap(View button) {
        // Sends a DOWN, then an UP 50 ms later at (5, 5) through dispatchTouchEvent, so the
        // button's touch handling runs and not only a click listener.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The remote's overflow menu, opened. */
    private static PopupWindow overflow(MainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // The same menu method as pressAdd, but with the remote's overflow item. The popup it
        // opens is found afterwards as the application's latest popup window.
        activity.getCurrentFragment().onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_btn_overflow_menu, 0);
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The connection state the remote's overflow menu shows. */
    private static String shownState(MainActivity activity) {
        PopupWindow popup = overflow(activity);
        String text = ((TextView) popup.getContentView().findViewById(R.id.menu_item_connection_status_text)).getText().toString();
        // Dismissing after each read keeps repeated polls inside waitFor from stacking popups.
        popup.dismiss();
        return text;
    }

    @Test
    public void addsADunePlayerAndTheRemoteSendsEachButtonsIrCode() {
        MainActivity activity = addDunePlayer("Living room");
        // The message lists the known Dune players when the name is missing.
        assertTrue(ServerManager.getInstance().getDunePlayers().toString(), ServerManager.getInstance().getDunePlayers().stream().anyMatch(p -> "Living room".equals(p.getName())));

        dune.setPlayerState("navigator");
        // The loop below sends at least 25 keys. The free edition pauses the remote every 10, so
        // the paid flag is set first.
        setPaid();
        openRemoteOn(activity, "Living room");
        View root = activity.getCurrentFragment().getView();
        assertTrue(App.waitFor(() -> shownState(activity).contains("Living room"), 5000));
        // Waits until more than 20 tagged buttons are enabled, which shows the remote has reached
        // the player.
        assertTrue(App.waitFor(() -> taggedButtons(root).stream().filter(View::isEnabled).count() > 20, 8000));
        int sent = 0;
        for (View button : taggedButtons(root)) {
            String code = (String) button.getTag();
            // Each other enabled button must reach the DuneStub within 3 s; the power code and
            // disabled buttons are skipped.
            if (DuneStub.POWER_CODE.equals(code) || !button.isEnabled())
                continue;
            tap(button);
            assertTrue(code, App.waitFor(() -> dune.irCodes().contains(code), 3000));
            sent++;
        }
        assertTrue("keys sent: " + sent, sent >= 25);
    }

    @Test
    public void addsAWmcPlayerAndTheRemoteSendsEachButtonsKey() {
        MainActivity activity = launchWithRemoteOn();
        PreferenceFragmentCompat add = openAddPlayer(activity, 0, Screen.ADD_WMC_PLAYER_SETTINGS);
        type(add, "WmcPlayerServerName", "Host PC");
        type(add, "WmcPlayerServerIp", HOST);
        pressAdd(activity, add);
        assertTrue(latestDialogText(), App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));
        assertTrue(ServerManager.getInstance().getManualWmcServers().stream().anyMatch(p -> "Host PC".equals(p.getName())));

        // Media Center is not running: the remote shows the player connected but idle, and Home wakes it.
        homeServer.setMediaCenterRunning(false);
        setPaid();
        openRemoteOn(activity, "Host PC");
        View root = activity.getCurrentFragment().getView();
        // Even with the add-in reporting no media program running, the remote must show the
        // player's name and leave Home enabled.
        assertTrue(App.waitFor(() -> shownState(activity).contains("Host PC") && root.findViewWithTag("Home").isEnabled(), 8000));
        tap(root.findViewWithTag("Home"));
        assertTrue(homeServer.received().toString(), App.waitFor(() -> homeServer.isMediaCenterRunning(), 8000));
        // Home must have reached the server as its start command, and the stub's running flag must
        // now be true.
        assertTrue(homeServer.received().toString().contains("StartWindowsMediaCenter"));
        assertTrue(App.waitFor(() -> root.findViewWithTag("Play").isEnabled(), 8000));

        int sent = 0;
        for (View button : taggedButtons(root)) {
            String key = (String) button.getTag();
            // Power, the custom buttons (tags starting "customButton") and disabled buttons are
            // skipped; each other key must arrive as "key=<tag>".
            if ("Power".equals(key) || key.startsWith("customButton") || !button.isEnabled())
                continue;
            tap(button);
            assertTrue(key, App.waitFor(() -> homeServer.received().toString().contains("key=" + key), 3000));
            sent++;
        }
        assertTrue("keys sent: " + sent, sent >= 20);
    }

    @Test
    public void addsAnXbmcPlayerThatAnswersItsPing() throws Exception {
        MainActivity activity = launchWithRemoteOn();
        PreferenceFragmentCompat add = openAddPlayer(activity, 2, Screen.ADD_XBMC_PLAYER_SETTINGS);
        type(add, "XbmcPlayerServerName", "Kodi");
        type(add, "XbmcPlayerServerIp", "127.0.0.1");
        type(add, "XbmcPlayerServerPort", String.valueOf(xbmc.port()));
        pressAdd(activity, add);
        assertTrue(latestDialogText(), App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));
        assertTrue(ServerManager.getInstance().getXbmcPlayers().stream().anyMatch(p -> ("127.0.0.1:" + xbmc.port()).equals(p.getIp())));

        // A new process: the manager starts empty, and the activity's start loads the saved player.
        java.lang.reflect.Field instance = ServerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // ServerManager must keep a static field named "instance"; the null receiver works only
        // because it is static.
        instance.set(null, null);
        App.launch();
        assertTrue(ServerManager.getInstance().getXbmcPlayers().stream().anyMatch(p -> "Kodi".equals(p.getName())));
    }

    /** A player that answers the ping with something other than "pong" is not added, and the earlier player stays shared. */
    @Test
    public void anXbmcPingWithoutPongKeepsTheEarlierSharedPlayer() throws Exception {
        MainActivity activity = launchWithRemoteOn();
        // The shared player is captured before the add, and compared by reference afterwards.
        app.model.BridgeDevice earlier = ServerManager.sharedPlayer;
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every /jsonrpc request with result "busy" in place of "pong".
        // sendResponseHeaders is given the exact body length before the body is written.
        other.createContext("/jsonrpc", x -> { byte[] b = "{\"result\":\"busy\"}".getBytes(); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        other.start();
        PreferenceFragmentCompat add = openAddPlayer(activity, 2, Screen.ADD_XBMC_PLAYER_SETTINGS);
        type(add, "XbmcPlayerServerName", "Busy");
        type(add, "XbmcPlayerServerIp", "127.0.0.1");
        type(add, "XbmcPlayerServerPort", String.valueOf(other.getAddress().getPort()));
        pressAdd(activity, add);
        // Passes only while sharedPlayer is still the same object it was before the add.
        assertTrue(App.waitFor(() -> ServerManager.sharedPlayer == earlier, 5000));
        other.stop(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDiscoveredXbmcPlayerIsListedOnTheRemoteSettings() throws Exception {
        MainActivity activity = launchWithRemoteOn();
        app.model.BridgeDevice found = new app.model.BridgeDevice();
        found.setName("Found Kodi");
        found.setHost("127.0.0.1:8080");
        // ServerManager's private discoveredXbmcPlayers list is filled directly, as a discovery
        // would; the player is removed at the end so later tests do not list it.
        java.lang.reflect.Field discovered = ServerManager.class.getDeclaredField("discoveredXbmcPlayers");
        discovered.setAccessible(true);
        ((List<app.model.BridgeDevice>) discovered.get(ServerManager.getInstance())).add(found);
        activity.findViewById(R.id.drawer_item_settings).performClick();
        App.waitFor(() -> screenOf(activity) == Screen.SETTINGS, 3000);
        ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("RemoteControlSetting").performClick();
        assertTrue(App.waitFor(() -> texts(activity.getCurrentFragment().getView()).contains("Found Kodi"), 3000));
        ((List<app.model.BridgeDevice>) discovered.get(ServerManager.getInstance())).remove(found);
    }

    @Test
    public void theRemoteSendsEachXbmcButtonsActionAndShowsThePlayerConnected() throws Exception {
        // A player of this test's own, so its address is not already known from another test.
        XbmcStub kodi = XbmcStub.start(0, null, null);
        try {
            MainActivity activity = launchWithRemoteOn();
            PreferenceFragmentCompat add = openAddPlayer(activity, 2, Screen.ADD_XBMC_PLAYER_SETTINGS);
            type(add, "XbmcPlayerServerName", "Den Kodi");
            type(add, "XbmcPlayerServerIp", "127.0.0.1");
            type(add, "XbmcPlayerServerPort", String.valueOf(kodi.port()));
            pressAdd(activity, add);
            assertTrue(latestDialogText(), App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));

            openRemoteOn(activity, "Den Kodi");
            View root = activity.getCurrentFragment().getView();
            // The shown state must equal the connected_to string, a space and the player's name
            // exactly.
            String connected = activity.getString(R.string.connected_to) + " Den Kodi";
            assertTrue(kodi.received().toString(), App.waitFor(() -> connected.equals(shownState(activity)), 8000));
            assertTrue(kodi.received().contains("JSONRPC.Ping"));
            // On the XBMC remote, a button's tag is the action name; each must arrive as
            // "Input.ExecuteAction <action>".
            for (String action : new String[] {"select", "volumeup", "back"}) {
                View button = root.findViewWithTag(action);
                assertTrue(action, button.isEnabled());
                tap(button);
                assertTrue(kodi.received().toString(), App.waitFor(() -> kodi.received().contains("Input.ExecuteAction " + action), 3000));
            }
        } finally {
            // Stopped in finally, so this test's own stub closes even when an assertion fails.
            kodi.stop();
        }
    }

    @Test
    public void addsADunePlayerBehindTheHomeServersBridgeAndTheRemoteDrivesIt() {
        // The bridge entry is registered on the server before launch, so the Dune bridge form can
        // find "Lounge".
        homeServer.addBridgeDevice("Lounge", "Dune", HOST + ":80");
        MainActivity activity = launchWithRemoteOn();
        PreferenceFragmentCompat add = openAddPlayer(activity, 3, Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS);
        type(add, "DunePlayerServerName", "Lounge");
        type(add, "DunePlayerServerIp", HOST);
        pressAdd(activity, add);
        assertTrue(latestDialogText(), App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));
        assertTrue(App.waitFor(() -> texts(activity.getCurrentFragment().getView()).contains("Lounge"), 3000));

        dune.setPlayerState("navigator");
        setPaid();
        openRemoteOn(activity, "Lounge");
        View root = activity.getCurrentFragment().getView();
        assertTrue(App.waitFor(() -> shownState(activity).contains("Lounge"), 5000));
        // The button is found by its IR code tag; the code must reach the DuneStub, and the
        // server's log must show it went through the bridge command.
        assertTrue(App.waitFor(() -> root.findViewWithTag("B748BF00").isEnabled(), 8000));
        tap(root.findViewWithTag("B748BF00"));
        assertTrue(App.waitFor(() -> dune.irCodes().contains("B748BF00"), 3000));
        assertTrue(homeServer.received().toString().contains("sendremotebridgedevicecommand"));
    }

    @Test
    public void aDunePlayerAddedByHandIsLoadedAgainAtTheNextStart() throws Exception {
        // addDunePlayer returns only once the form has gone back to the remote settings, so the
        // player has been saved.
        addDunePlayer("Kitchen");

        // A new process: the manager starts empty, and the activity's start loads the saved player.
        java.lang.reflect.Field instance = ServerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        App.launch();
        assertTrue(ServerManager.getInstance().getDunePlayers().stream().anyMatch(p -> "Kitchen".equals(p.getName())));
    }

    @Test
    public void aPlayerWithAnEmptyAddressShowsTheCodesMessage() {
        MainActivity activity = launchWithRemoteOn();
        PreferenceFragmentCompat add = openAddPlayer(activity, 1, Screen.ADD_DUNE_PLAYER_SETTINGS);
        type(add, "DunePlayerServerName", "Bedroom");
        // Only a name is typed before add; the IP is left empty.
        pressAdd(activity, add);
        App.waitFor(() -> false, 100);
        // The add must be refused with the not_valid_ip message, the form must stay open, and no
        // "Bedroom" player may be saved.
        assertTrue(latestDialogText(), latestDialogText().contains(activity.getString(R.string.not_valid_ip)));
        assertEquals(Screen.ADD_DUNE_PLAYER_SETTINGS, screenOf(activity));
        assertTrue(ServerManager.getInstance().getDunePlayers().stream().noneMatch(p -> "Bedroom".equals(p.getName())));
    }

    /** Every view under root, depth first. */
    private static List<View> allViews(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(allViews(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** A WMC player at the stand-in's address, added by hand, with Media Center running. */
    private void addRunningMediaCenter(String name) {
        app.model.WmcPlayer player = new app.model.WmcPlayer();
        player.setName(name);
        player.setHost(HOST);
        // Added straight to ServerManager, bypassing the form, and the server's flag is set so the
        // player answers as running.
        ServerManager.getInstance().addManualWmcServer(player);
        homeServer.setMediaCenterRunning(true);
    }

    @Test
    public void playsATitleFromItsDetailsOnAMediaCenterPlayer() {
        addRunningMediaCenter("Den PC");
        // Stored credentials make the start lead to the collection, in the LIST view type.
        app.core.AppSettings.getInstance().setCredentials("viewer", "secret");
        app.core.AppSettings.getInstance().setCollectionViewType(app.collection.CollectionFragment.CollectionViewType.LIST);
        MainActivity activity = launchWithRemoteOn();
        // Waits until the database listener exists and no lookup provider is active before the
        // disc is saved.
        App.waitFor(() -> app.database.MovieDatabase.INSTANCE.dbListener != null && !app.database.MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        // A title in the collection, stored as the sync stores it.
        app.model.Disc disc = new app.model.Disc("T2000");
        disc.setTitle("Brazil");
        disc.setMediaType("DVD");
        disc.getPeople().setGroup(app.model.OwnershipStatus.OWNED_FOR_KEEPS);
        disc.saveToDatabase();
        // Reloads the database after the save; the wait below needs the listener to hold exactly 1
        // title, this disc.
        app.database.MovieDatabase.INSTANCE.loadDatabase(activity, "");
        App.waitFor(() -> activity.getCurrentFragment() instanceof app.collection.CollectionFragment
                && app.database.MovieDatabase.INSTANCE.dbListener != null && app.database.MovieDatabase.INSTANCE.dbListener.getTitles().size() == 1, 5000);
        ((app.collection.CollectionFragment) activity.getCurrentFragment()).onItemClicked("T2000");
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, 3000));

        // The details' play button, then the player in the play dialog.
        String play = activity.getString(R.string.dune_play);
        View root = activity.getCurrentFragment().getView();
        assertTrue(App.waitFor(() -> {
            // Each poll measures and lays out the details view at 480 by 800 before searching, so
            // views made during layout are included.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            return allViews(root).stream().anyMatch(v -> v instanceof android.widget.Button && v.isShown() && play.contentEquals(((TextView) v).getText()));
        }, 5000));
        // get() cannot fail here, because the wait above already asserted that such a button
        // exists.
        allViews(root).stream().filter(v -> v instanceof android.widget.Button && v.isShown() && play.contentEquals(((TextView) v).getText())).findFirst().get().performClick();
        App.waitFor(() -> false, 200);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The play dialog's player entries carry their WmcPlayer as tag; the first one is clicked.
        allViews(dialog).stream().filter(v -> v.getTag() instanceof app.model.WmcPlayer).findFirst().get().performClick();
        // The home server must record the disc's id "T2000" as played within 5 s.
        assertTrue(homeServer.received().toString(), App.waitFor(() -> homeServer.played().contains("T2000"), 5000));
    }

    /** Remote → overflow → Keyboard, once the player answers; the keyboard's text field. */
    private static android.widget.EditText openKeyboard(MainActivity activity) {
        // Polls by opening the overflow until its Keyboard item is enabled, dismissing each popup
        // that is not ready. The ready one stays open, and its item is clicked through the latest
        // popup window.
        assertTrue(App.waitFor(() -> {
            PopupWindow popup = overflow(activity);
            if (popup.getContentView().findViewById(R.id.menu_item_show_keyboard).isEnabled())
                return true;
            popup.dismiss();
            return false;
        }, 8000));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menu_item_show_keyboard).performClick();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE_MOUSE_AND_KEYBOARD, 3000));
        return activity.getCurrentFragment().getView().findViewById(R.id.keyboard_text);
    }

    /** Types each character and waits for the stand-in to take it as a key. */
    private static void typeKeys(android.widget.EditText field, String text) {
        for (char c : text.toCharArray()) {
            // n is the expected count after this character. Each character must add exactly one
            // key, equal to that character, before the next one is typed.
            int n = homeServer.keys().size() + 1;
            field.append(String.valueOf(c));
            assertTrue(text, App.waitFor(() -> homeServer.keys().size() == n, 3000));
            assertEquals(String.valueOf(c), homeServer.keys().get(n - 1));
        }
    }

    /** The shown remote's Play, once enabled, reaches the stand-in. */
    private static void playReachesThePlayer(MainActivity activity) {
        View root = activity.getCurrentFragment().getView();
        assertTrue(App.waitFor(() -> root.findViewWithTag("Play") != null && root.findViewWithTag("Play").isEnabled(), 8000));
        // Play must add exactly one key, and that key must be "Play".
        int n = homeServer.keys().size() + 1;
        tap(root.findViewWithTag("Play"));
        assertTrue(App.waitFor(() -> homeServer.keys().size() == n && "Play".equals(homeServer.keys().get(n - 1)), 3000));
    }

    private static boolean limitShown(MainActivity activity) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only while a showing dialog contains the remote_limit text.
        return d != null && d.isShowing() && latestDialogText().contains(activity.getString(R.string.remote_limit));
    }

    @Test
    public void theKeyboardSendsWhatIsTypedToTheMediaCenterPlayer() {
        addRunningMediaCenter("Study PC");
        MainActivity activity = launchWithRemoteOn();
        openRemoteOn(activity, "Study PC");
        // "Up " sends 3 keys; "to date" below sends 7 more, so the 10th key brings up the limit
        // dialog.
        typeKeys(openKeyboard(activity), "Up ");
        // Closed and reopened, the free edition's count of 10 keys goes on.
        activity.onBackPressed();
        android.widget.EditText field = openKeyboard(activity);
        typeKeys(field, "to date");
        assertTrue(App.waitFor(() -> limitShown(activity), 3000));
        int sent = homeServer.keys().size();
        field.append("!");
        // While the limit shows, "!" must not reach the server within 1 s.
        assertFalse(App.waitFor(() -> homeServer.keys().size() > sent, 1000));
        // After the 10 s wait keys go through again.
        assertTrue(App.waitFor(() -> !limitShown(activity), 12000));
        // Once the limit dialog has gone, one "!" must arrive as a single key.
        typeKeys(field, "!");

        // Back on the remote, the player's buttons show and work.
        activity.onBackPressed();
        playReachesThePlayer(activity);
    }

    @Test
    public void theSavedPlayersStayWhenTheThemeRestartsTheApp() {
        // The controller is kept so the old activity can be paused, stopped and destroyed by hand
        // in device order.
        ActivityController<MainActivity> old = startWithRemoteOn();
        MainActivity activity = old.get();
        PreferenceFragmentCompat add = openAddPlayer(activity, 0, Screen.ADD_WMC_PLAYER_SETTINGS);
        type(add, "WmcPlayerServerName", "Loft Media PC");
        type(add, "WmcPlayerServerIp", HOST);
        pressAdd(activity, add);
        assertTrue(latestDialogText(), App.waitFor(() -> screenOf(activity) == Screen.REMOTE_SETTINGS, 5000));

        // Settings → Interface customization → Theme → White restarts the activity; on a device
        // the new one is set up before the finished one is stopped and destroyed.
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "InterfaceCustomizationSetting");
        SettingsUi.clickPreference(activity, "ApplicationTheme");
        android.widget.ListView themes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Theme row 1 is clicked with the view its adapter gives for that row.
        themes.performItemClick(themes.getAdapter().getView(1, null, themes), 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The old activity is paused, the new one is built from its next started intent, and only
        // then is the old one stopped and destroyed.
        old.pause();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        old.stop().destroy();
        ShadowLooper.idleMainLooper();

        // The player is listed once, and the remote drives it.
        SettingsUi.openSettings(restarted);
        SettingsUi.clickPreference(restarted, "RemoteControlSetting");
        assertTrue(App.waitFor(() -> texts(restarted.getCurrentFragment().getView()).contains("Loft Media PC"), 3000));
        // After the restart the player must appear exactly once in the list, not added a second
        // time.
        assertEquals(1, texts(restarted.getCurrentFragment().getView()).stream().filter("Loft Media PC"::equals).count());
        // The server must answer as running before the remote opens, so that Play becomes enabled.
        homeServer.setMediaCenterRunning(true);
        openRemoteOn(restarted, "Loft Media PC");
        playReachesThePlayer(restarted);
    }

    @Test
    public void theKeyboardShowsAgainAfterATurnAndItsCountGoesOn() {
        // The only player at the stand-in's address: the keyboard finds it again by its address.
        new ArrayList<>(ServerManager.getInstance().getManualWmcServers()).forEach(ServerManager.getInstance()::removeManualWmcServer);
        addRunningMediaCenter("Attic PC");
        ActivityController<MainActivity> controller = startWithRemoteOn();
        openRemoteOn(controller.get(), "Attic PC");
        typeKeys(openKeyboard(controller.get()), "turn");
        // The phone turned: a new activity, with the keyboard screen restored in it.
        android.content.res.Configuration land = new android.content.res.Configuration(controller.get().getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so the next line takes the new instance from
        // the controller and the field is found again in its fragment.
        controller.configurationChange(land);
        MainActivity activity = controller.get();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE_MOUSE_AND_KEYBOARD, 3000));
        android.widget.EditText field = activity.getCurrentFragment().getView().findViewById(R.id.keyboard_text);
        // 4 keys before the turn and 6 after: the free edition's wait.
        typeKeys(field, " ok!!?");
        assertTrue(App.waitFor(() -> limitShown(activity), 3000));
        int sent = homeServer.keys().size();
        field.append("!");
        assertFalse(App.waitFor(() -> homeServer.keys().size() > sent, 1000));
    }

    @Test
    public void backToAnEarlierKeyboardSendsNothingAgain() {
        addRunningMediaCenter("Cellar PC");
        MainActivity activity = launchWithRemoteOn();
        openRemoteOn(activity, "Cellar PC");
        // "fig" sends 3 keys. The remote and keyboard are then opened again, and two Back presses
        // return to the first keyboard, which must send nothing within 1 s.
        typeKeys(openKeyboard(activity), "fig");
        openRemoteOn(activity, "Cellar PC");
        openKeyboard(activity);
        int sent = homeServer.keys().size();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.REMOTE_MOUSE_AND_KEYBOARD, 3000));
        assertFalse(homeServer.keys().toString(), App.waitFor(() -> homeServer.keys().size() > sent, 1000));
    }

    @Test
    public void aWordCommittedAtOnceReachesThePlayerInOrder() {
        addRunningMediaCenter("Attic PC");
        MainActivity activity = launchWithRemoteOn();
        // 19 keys go out in this test, more than the free edition's 10, so the paid flag is set
        // first.
        setPaid();
        openRemoteOn(activity, "Attic PC");
        android.widget.EditText field = openKeyboard(activity);
        int sent = homeServer.keys().size();
        // As a suggestion or swipe typing commits it: each whole word in one change.
        for (String word : new String[] {"heron", "wren", "stork", "finch"})
            field.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(word, 1);
        // 19 is 5 + 4 + 5 + 5 letters. Each committed word must arrive as one key per letter, in
        // order, and the joined sublist is compared on the next line.
        assertTrue(App.waitFor(() -> homeServer.keys().size() == sent + 19, 3000));
        assertEquals("heronwrenstorkfinch", String.join("", homeServer.keys().subList(sent, sent + 19)));
    }
}
