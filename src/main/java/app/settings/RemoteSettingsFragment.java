/*
 * Lists remote-control players as preference rows and lets the user add and delete them.
 * addPreferenceItem files each row into one of six maps by player kind and by whether it was added
 * by hand or discovered, and those maps turn a tapped row back into its player. Hand-added rows
 * come from ServerManager when the screen is created and from a pending bundle left by an add
 * screen on each resume. Discovered rows are thrown away and rebuilt by refreshPlayerPreferences
 * whenever ServerManager reports a change. The enable switch removes or restores the whole player
 * category.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.model.BridgeDevice;
import app.model.MediaSource;
import app.model.WmcPlayer;

import app.core.ServerManager;

import java.util.HashMap;
import java.util.Map;

import app.util.FragmentRouter;

/**
 * Remote control settings screen: lists the manually added and the discovered
 * players and lets the user add new players or delete added ones.
 */
public class RemoteSettingsFragment extends AddPlayerBaseFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener, ServerManager.ServerListener {
	/**
	 * Kept in a field so the category can be put back after the enable switch removed it;
	 * setupPreferences sets it, and that must happen before any row is added.
	 */
	private PreferenceCategory remoteCategory = null;
	private CheckBoxPreference autoDetectPref = null;
	private CheckBoxPreference remoteOnPlaybackPref = null;

	// WMC players: manually added and discovered
	private HashMap<Preference, WmcPlayer> wmcPlayerPrefs = new HashMap<Preference, WmcPlayer>();
	/**
	 * Discovered WMC rows, kept apart from the hand-added ones so refreshPlayerPreferences can
	 * remove exactly these before rebuilding them.
	 */
	private HashMap<Preference, WmcPlayer> newWmcPlayerPrefs =
	    new HashMap<Preference, WmcPlayer>();

	// XBMC players (map)
	private HashMap<Preference, BridgeDevice> xbmcPlayerPrefs =
	    new HashMap<Preference, BridgeDevice>();
	/**
	 * Discovered XBMC entries. Each refresh removes them from the category and rebuilds them.
	 */
	private HashMap<Preference, BridgeDevice> newXbmcPlayerPrefs =
	    new HashMap<Preference, BridgeDevice>();

	// Dune and Bridge players
	private HashMap<Preference, BridgeDevice> dunePlayerPrefs =
	    new HashMap<Preference, BridgeDevice>();
	/**
	 * Holds the combined bridge row built by loadPlayers, plus any row added when an add-bridge
	 * screen returns.
	 */
	private HashMap<Preference, BridgeDevice> bridgePlayerPrefs =
	    new HashMap<Preference, BridgeDevice>();

	/**
	 * Builds one row titled with the entry's name and files it into the map that matches its kind
	 * and origin. Only hand-added rows get the click listener, so tapping a discovered row does
	 * nothing. If the kind and the entry's class don't match, for example DUNE with a WmcPlayer,
	 * the method returns before the row reaches the category.
	 */
	private void addPreferenceItem(ServerManager.PlayerKind type, boolean discovered,
	    MediaSource entry) {
		Preference pref = new Preference(getActivity());
		pref.setLayoutResource(R.layout.preference_item);
		pref.setTitle(entry.getName());

		if (!discovered) {
			pref.setOnPreferenceClickListener(playerClickListener);
		}

		if (type == ServerManager.PlayerKind.WMC && entry instanceof WmcPlayer) {
			if (discovered) {
				newWmcPlayerPrefs.put(pref, (WmcPlayer) entry);
			} else {
				wmcPlayerPrefs.put(pref, (WmcPlayer) entry);
			}
		} else if (type == ServerManager.PlayerKind.DUNE && entry instanceof BridgeDevice) {
			// Dune and bridge rows go to a single map whatever the discovered flag says.
			dunePlayerPrefs.put(pref, (BridgeDevice) entry);
		} else if (type == ServerManager.PlayerKind.XBMC && entry instanceof BridgeDevice) {
			if (discovered) {
				newXbmcPlayerPrefs.put(pref, (BridgeDevice) entry);
			} else {
				xbmcPlayerPrefs.put(pref, (BridgeDevice) entry);
			}
		} else if (type == ServerManager.PlayerKind.DUNE_BRIDGE && entry instanceof BridgeDevice) {
			bridgePlayerPrefs.put(pref, (BridgeDevice) entry);
		} else {
			return;
		}

		// Reached only for a matched kind, so every row in the category is also in one of the
		// maps.
		remoteCategory.addPreference(pref);
	}

	private void setupPreferences() {

		remoteCategory = (PreferenceCategory) findPreference("key_remote_root");
		findPreference("key_add_player")
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Offers the four add screens from a string array. The position picked chooses the
				// screen, so the array order must match the cases below; any other position opens
				// nothing.
				new AlertDialog.Builder(getActivity()).setTitle(R.string.add_player)
					.setItems(R.array.settings_remote_control,
						new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									((MainBaseActivity) getActivity())
										.showFragmentWithArgs(
											FragmentRouter.Screen.ADD_WMC_PLAYER_SETTINGS, null);
									break;
								case 1:
									((MainBaseActivity) getActivity())
										.showFragmentWithArgs(
											FragmentRouter.Screen.ADD_DUNE_PLAYER_SETTINGS, null);
									break;
								case 2:
									((MainBaseActivity) getActivity())
										.showFragmentWithArgs(
											FragmentRouter.Screen.ADD_XBMC_PLAYER_SETTINGS, null);
									break;
								case 3:
									((MainBaseActivity) getActivity())
										.showFragmentWithArgs(
											FragmentRouter.Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS,
											null);
									break;
							}
						}
					}).create().show();
				return true;
			}
		});

		autoDetectPref = (CheckBoxPreference) findPreference("key_automatically_detect_players");

		remoteOnPlaybackPref = (CheckBoxPreference) findPreference("RemoteOnPlaybackSetting");

		// Reads the stored switch once. When it is off, the category leaves the screen and both
		// checkboxes are disabled. loadPlayers still fills the detached category, so its rows
		// appear when it is put back.
		if (!((CheckBoxPreference) findPreference("key_remote_enable")).isChecked()) {
			getPreferenceScreen().removePreference(remoteCategory);
			remoteOnPlaybackPref.setEnabled(false);
			autoDetectPref.setEnabled(false);
		}
	}

	/**
	 * Turns the result of an add screen into a stored player and a row. The kinds are checked in a
	 * fixed order, so at most one branch runs per call, and the bundle is taken only in that
	 * branch.
	 */
	private void processAddedPlayer() {
		MainBaseActivity act = (MainBaseActivity) getActivity();
		if (act.hasPendingFragment(FragmentRouter.Screen.ADD_WMC_PLAYER_SETTINGS)) {
			Bundle bundle = act.takePendingBundle();

			WmcPlayer newPlayer = new WmcPlayer();
			newPlayer.setName(bundle.getString("name"));
			newPlayer.setIp(bundle.getString("ip"));
			// Falls back to 51408 when the add screen stored no port.
			newPlayer.setPort(bundle.getInt("port", 51408));
			newPlayer.setMacAddress(bundle.getString("mac address"));
			newPlayer.setWakeAfterWol(bundle.getString("wake after wol"));

			// Stored in ServerManager first, then shown. The row maps to this same object, so a
			// later delete passes it back for removal.
			ServerManager.getInstance().addManualWmcServer(newPlayer);
			addPreferenceItem(ServerManager.PlayerKind.WMC, false, newPlayer);
		} else if (act.hasPendingFragment(FragmentRouter.Screen.ADD_DUNE_PLAYER_SETTINGS)) {
			Bundle bundle = act.takePendingBundle();

			BridgeDevice newPlayer = new BridgeDevice();
			newPlayer.setName(bundle.getString("name"));
			newPlayer.setIp(bundle.getString("ip"));
			newPlayer.setDeviceType(bundle.getString("type"));

			ServerManager.getInstance().addDunePlayer(newPlayer);
			addPreferenceItem(ServerManager.PlayerKind.DUNE, false, newPlayer);
		} else if (act.hasPendingFragment(FragmentRouter.Screen.ADD_XBMC_PLAYER_SETTINGS)) {
			Bundle bundle = act.takePendingBundle();

			BridgeDevice newPlayer = new BridgeDevice();
			newPlayer.setName(bundle.getString("name"));
			newPlayer.setIp(bundle.getString("ip"));
			newPlayer.setUsername(bundle.getString("username"));
			newPlayer.setPassword(bundle.getString("password"));

			ServerManager.getInstance().addXbmcPlayer(newPlayer);
			addPreferenceItem(ServerManager.PlayerKind.XBMC, false, newPlayer);
		} else if (act.hasPendingFragment(FragmentRouter.Screen.ADD_DUNE_BRIDGE_PLAYER_SETTINGS)) {
			Bundle bundle = act.takePendingBundle();

			BridgeDevice newPlayer = new BridgeDevice();
			newPlayer.setName(bundle.getString("name"));
			newPlayer.setIp(bundle.getString("ip"));

			ServerManager.getInstance().addDuneBridgePlayer(newPlayer);
			addPreferenceItem(ServerManager.PlayerKind.DUNE_BRIDGE, false, newPlayer);
		}
		// Runs even when nothing was pending, so each resume also rebuilds the discovered rows.
		refreshPlayerPreferences();
	}

	private void loadPlayers() {
		for (WmcPlayer wmcPlayer : ServerManager.getInstance().getManualWmcServers()) {
			addPreferenceItem(ServerManager.PlayerKind.WMC, false, wmcPlayer);
		}

		for (BridgeDevice dunePlayer : ServerManager.getInstance().getDunePlayers()) {
			addPreferenceItem(ServerManager.PlayerKind.DUNE, false, dunePlayer);
		}

		for (BridgeDevice xbmcPlayer : ServerManager.getInstance().getXbmcPlayers()) {
			addPreferenceItem(ServerManager.PlayerKind.XBMC, false, xbmcPlayer);
		}

		// All bridges are shown as one entry with the first bridge's address
		if (ServerManager.getInstance().loadDuneBridgePlayers().size() > 0) {
			// This combined row is a new object that ServerManager does not hold, which is why
			// deleting it removes bridges by address rather than by object. With two bridges
			// stored, only the first one's address is used.
			BridgeDevice bridgeServer = new BridgeDevice();
			bridgeServer.setName(getString(R.string.compatible_remote_bridge));
			bridgeServer.setIp(ServerManager.getInstance().loadDuneBridgePlayers()
				.get(0).getIp());
			addPreferenceItem(ServerManager.PlayerKind.DUNE_BRIDGE, false, bridgeServer);
		}

		refreshPlayerPreferences();
	}

	/**
	 * Asks before deleting a hand-added row. On confirm, the row leaves the category and the maps
	 * are checked in the order WMC, Dune, XBMC, bridge. The first map that holds the row names the
	 * player to remove from ServerManager, and that map entry is dropped. Cancel changes nothing.
	 */
	private void confirmDeletePlayer(final Preference pref) {
		new AlertDialog.Builder(getActivity()).setTitle(pref.getTitle())
			.setMessage(R.string.ask_delete_player)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				remoteCategory.removePreference(pref);

				WmcPlayer wmc = wmcPlayerPrefs.get(pref);
				if (wmc != null) {
					ServerManager.getInstance().removeManualWmcServer(wmc);
					wmcPlayerPrefs.remove(pref);
				} else {
					BridgeDevice duneEntry = dunePlayerPrefs.get(pref);
					if (duneEntry != null) {
						ServerManager.getInstance().removeDunePlayer(duneEntry);
						dunePlayerPrefs.remove(pref);
					} else {
						BridgeDevice xbmcEntry = xbmcPlayerPrefs.get(pref);
						if (xbmcEntry != null) {
							ServerManager.getInstance().removeXbmcPlayer(xbmcEntry);
							xbmcPlayerPrefs.remove(pref);
						} else {
							BridgeDevice bridgeEntry = bridgePlayerPrefs.get(pref);
							if (bridgeEntry != null) {
								ServerManager.getInstance().removeDuneBridgePlayersByIp(
									bridgeEntry.getIp());
								bridgePlayerPrefs.remove(pref);
							}
						}
					}
				}

				// A deleted hand-added player may have hidden a discovered one at the same
				// address, so the rebuild can list that one again.
				refreshPlayerPreferences();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) { }
		}).show();
	}

	/**
	 * Old discovered rows must leave the category before their map is cleared, or they would stay
	 * on screen with nothing linking them to a player. A discovered player is skipped when a
	 * hand-added one already covers it, so the same device is not listed twice.
	 */
	private void refreshPlayerPreferences() {
		// Remove previously discovered WMC entries from the UI
		for (Map.Entry<Preference, WmcPlayer> entry : newWmcPlayerPrefs.entrySet()) {
			Preference pref = entry.getKey();
			remoteCategory.removePreference(pref);
		}
		newWmcPlayerPrefs.clear();

		// Determine which discovered WMC servers are not already manual
		for (WmcPlayer discovered : ServerManager.getInstance().getDiscoveredWmcServers()) {
			boolean alreadyManual = false;

			for (WmcPlayer manual : ServerManager.getInstance().getManualWmcServers()) {
				// WMC needs both address and port to match. A player discovered at address A, port
				// 51408, is hidden by a manual entry at A:51408 but stays listed beside one at
				// A:8080.
				if (manual.getIp().equals(discovered.getIp())
					&& manual.getPort() == discovered.getPort()) {
					alreadyManual = true;
					break;
				}
			}

			if (!alreadyManual) {
				addPreferenceItem(ServerManager.PlayerKind.WMC, true, discovered);
			}
		}

		// Remove previously discovered XBMC entries from the UI
		for (Map.Entry<Preference, BridgeDevice> entry : newXbmcPlayerPrefs.entrySet()) {
			Preference pref = entry.getKey();
			remoteCategory.removePreference(pref);
		}
		newXbmcPlayerPrefs.clear();

		// Discovered XBMC players are listed unless one was added by hand at the same address
		for (BridgeDevice discovered : ServerManager.getInstance().getDiscoveredXbmcPlayers()) {
			boolean alreadyManual = false;

			for (BridgeDevice manual : ServerManager.getInstance().getXbmcPlayers()) {
				// XBMC compares the address only.
				if (manual.getIp().equals(discovered.getIp())) {
					alreadyManual = true;
					break;
				}
			}

			if (!alreadyManual) {
				addPreferenceItem(ServerManager.PlayerKind.XBMC, true, discovered);
			}
		}
	}

	private Preference.OnPreferenceClickListener playerClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(final Preference pref) {
			confirmDeletePlayer(pref);
			return true;
		}

	};

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.remote_control);

		// Added here and removed in onDestroy, so server changes reach this screen for the whole
		// life of the fragment, including while it is paused.
		ServerManager.getInstance().addListener(this);

		// setupPreferences must run first because it sets remoteCategory, which loadPlayers fills.
		setupPreferences();
		loadPlayers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		// Puts the list built by the base class inside the settings layout's container; a null
		// list leaves the container empty.
		View root = inflater.inflate(R.layout.settings, container, false);
		ViewGroup listContainer = (ViewGroup) root.findViewById(R.id.preferences_list_container);

		View prefsView = super.onCreateView(inflater, listContainer, savedInstanceState);
		if (prefsView != null) {
			listContainer.addView(prefsView);
		}

		return root;
	}

	@Override
	public void onDestroy() {
		ServerManager.getInstance().removeListener(this);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, so switch changes are handled only while the
		// screen is in front.
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Removes every item after the base class prepared the menu, leaving this screen with an
		// empty options menu.
		menu.clear();
	}

	@Override
	public void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);

		// Runs on each resume, which is when an add screen shown over this one has returned.
		processAddedPlayer();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Turning the remote on shows both checkboxes, calls resume on ServerManager and puts the
		// category back with the rows it still holds. Turning it off only removes the category.
		// Either way, the checkboxes' enabled state follows the switch and the drawer is
		// refreshed.
		if (key.equals("key_remote_enable")) {
			boolean alive = sharedPreferences.getBoolean(key, false);

			if (alive) {
				remoteOnPlaybackPref.setVisible(true);
				autoDetectPref.setVisible(true);

				ServerManager.getInstance().resume();
				getPreferenceScreen().addPreference(remoteCategory);
			} else {
				getPreferenceScreen().removePreference(remoteCategory);
			}

			remoteOnPlaybackPref.setEnabled(alive);
			autoDetectPref.setEnabled(alive);

			((MainBaseActivity) getActivity()).refreshDrawer();
		} else if (key.equals("key_automatically_detect_players")) {

			// Turning detection off stops ServerManager and rebuilds the discovered rows at once;
			// turning it on only calls resume and does no rebuild here.
			if (sharedPreferences.getBoolean(key, false)) {
				ServerManager.getInstance().resume();
			} else {
				ServerManager.getInstance().stop();

				refreshPlayerPreferences();
			}
		}
	}

	@Override
	public FragmentRouter.Screen getScreen() {
		return FragmentRouter.Screen.REMOTE_SETTINGS;
	}

	@Override
	public void onServersChanged() {
		// Called through the listener registered in onCreatePreferences.
		refreshPlayerPreferences();
	}

	@Override
	public int getTitleResId() {
		return R.string.remote_control;
	}

}
