/*
 * Keeps one shared registry of media players. Manually added players are saved in
 * SharedPreferences as delimited strings, and players found on the network come from JmDNS service
 * listeners. attach stores the activity, loads the saved lists and builds JmDNS on a background
 * thread; that thread posts startDiscovery to the handler when the auto-detect preference is on.
 * Service callbacks update the discovered lists and post notifyListenersRunnable, so every
 * ServerListener gets onServersChanged on the handler's thread. getRemoteControl builds and caches
 * one connection per source, and the remove methods and releaseAll drop those connections again.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import app.api.StatusClient;
import app.model.WmcPlayer;
import app.model.BridgeDevice;
import app.model.MediaSource;
import app.model.MediaSource.SourceType;
import dk.alvelor.mymoviesforandroidcore.ui.remote.BridgeRemoteController;
import dk.alvelor.mymoviesforandroidcore.ui.remote.MyMoviesRemoteController;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlConnection;
import dk.alvelor.mymoviesforandroidcore.ui.remote.XbmcRemoteController;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerManager implements ServiceListener {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static ServerManager instance;
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs it, so every
	 * posted runnable runs on the thread that first calls getInstance.
	 */
	private Handler handler = new Handler();
	private WifiManager wifiManager = null;
	private JmDNS jmdns = null;
	/**
	 * Created once in startDiscovery, acquired there and released in stopDiscovery.
	 */
	private WifiManager.MulticastLock multicastLock = null;
	private ArrayList<ServerListener> listeners = new ArrayList<ServerListener>();
	private Activity activity = null;
	/**
	 * Cache filled by getRemoteControl and emptied by disposeRemoteControl and releaseAll; each
	 * connection's listener is cleared before it is dropped.
	 */
	private HashMap<MediaSource, RemoteControlConnection> remoteControls = new HashMap<MediaSource, RemoteControlConnection>();

	/**
	 * Filled by serviceResolved and emptied by serviceRemoved and stop; never saved.
	 */
	private ArrayList<WmcPlayer> discoveredWmcServers = new ArrayList<WmcPlayer>();
	/**
	 * Saved under "ManuallyAddedServers" as name, host, port, version and description.
	 */
	private ArrayList<WmcPlayer> manualWmcServers = new ArrayList<WmcPlayer>();

	/**
	 * Both Dune lists use SourceType.DUNE; the bridge flag (false here, true in the next list) is
	 * what tells them apart, and each list has its own preference key.
	 */
	private ArrayList<BridgeDevice> duneServers = new ArrayList<BridgeDevice>();
	private ArrayList<BridgeDevice> duneBridgeServers = new ArrayList<BridgeDevice>();
	
	/**
	 * Filled by serviceResolved; hosts here carry ":port" appended, unlike the saved list below,
	 * which is stored under "key_xbmc_players".
	 */
	private ArrayList<BridgeDevice> discoveredXbmcPlayers = new ArrayList<BridgeDevice>();
	private ArrayList<BridgeDevice> xbmcServers = new ArrayList<BridgeDevice>();
	
	public static BridgeDevice sharedPlayer;

	public enum PlayerKind {
		UNDEFINED,
		WMC,
		DUNE,
		DUNE_BRIDGE,
		XBMC
	}

	public enum DunePlayerType
	{
		/**
		 * UNDEFINED has a null key, so getAllTypeKeys leaves it out.
		 */
		UNDEFINED(-1, "Full", null),
		FULL(0, "Full", "DunePlayerTypeFull"),
		MEDIUM(1, "Medium", "DunePlayerTypeMedium"),
		SIMPLE(2, "Simple", "DunePlayerTypeSimple");

		private int id;
		private String typeName;
		private String typeKey;

		private DunePlayerType(int id, String typeName, String typeKey) {
			this.id = id;
			this.typeName = typeName;
			this.typeKey = typeKey;
		}

		/**
		 * Scans the constants in declaration order; an id with no match, such as 7, falls back to
		 * UNDEFINED.
		 */
		public static DunePlayerType fromId(int id) {
			for (DunePlayerType i : values()) {
				if(i.getId() == id) {
					return i;
				}
			}
			return UNDEFINED;
		}

		public static DunePlayerType fromType(String typeName) {
			if (TextUtils.isEmpty(typeName))
				return UNDEFINED;

			for (DunePlayerType i : values()) {
				if ((!TextUtils.isEmpty(i.getType())) && (i.getType().equals(typeName))) {
					return i;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Only constants with a key are included, so the result holds the FULL, MEDIUM and SIMPLE
		 * keys in that order.
		 */
		public static ArrayList<String> getAllTypeKeys(){
			ArrayList<String> list = new ArrayList<String>();
			for (DunePlayerType i : values()) {
				if(!TextUtils.isEmpty(i.getTypeKey())) {
					list.add(i.getTypeKey());
				}
			}
			return list;
		}

		public int getId() {
			return id;
		}

		public String getTypeKey() {
			return typeKey;
		}

		public String getType() {
			return typeName;
		}
	}

	public enum WmcPlayerType {
		/**
		 * Each constant carries its own port: 51408 through 51413 for the named types, and 51414
		 * for UNDEFINED.
		 */
		UNDEFINED(-1, 51414, null),
		HOST_PC(0, 51408, "WmcPlayerTypeHostPc"),
		MEDIA_CENTER_EXTENDER_1(1, 51409, "WmcPlayerTypeExtender1"),
		MEDIA_CENTER_EXTENDER_2(2, 51410, "WmcPlayerTypeExtender2"),
		MEDIA_CENTER_EXTENDER_3(3, 51411, "WmcPlayerTypeExtender3"),
		MEDIA_CENTER_EXTENDER_4(4, 51412, "WmcPlayerTypeExtender4"),
		MEDIA_CENTER_EXTENDER_5(5, 51413, "WmcPlayerTypeExtender5");

		private int id;
		private int port;
		private String typeKey;

		WmcPlayerType(int id, int port, String typeKey) {
			this.id = id;
			this.port = port;
			this.typeKey = typeKey;
		}

		/**
		 * A null or empty key returns UNDEFINED at once. Constants without a key are skipped, so
		 * UNDEFINED can only come back as the fallback.
		 */
		public static WmcPlayerType fromTypeKey(String typeKey) {
			if (TextUtils.isEmpty(typeKey))
				return UNDEFINED;

			for (WmcPlayerType i : values()) {
				if ((!TextUtils.isEmpty(i.getTypeKey())) && (i.getTypeKey().equals(typeKey))) {
					return i;
				}
			}
			return UNDEFINED;
		}

		/**
		 * Gives the six keys from HOST_PC through MEDIA_CENTER_EXTENDER_5.
		 */
		public static ArrayList<String> getAllTypeKeys(){
			ArrayList<String> list = new ArrayList<String>();
			for (WmcPlayerType i : values()) {
				if(!TextUtils.isEmpty(i.getTypeKey())) {
					list.add(i.getTypeKey());
				}
			}
			return list;
		}

		public String getTypeKey() {
			return typeKey;
		}

		public int getPort() {
			return port;
		}
	}


	private ServerManager() {
	}
	
	public static ServerManager getInstance() {
		if (instance == null) {
			instance = new ServerManager();			
		}
		return instance;
	}

	/**
	 * Gets the WifiManager lazily from the attached activity, so attach must already have run. For
	 * example, an int of 0x0101A8C0 becomes the bytes C0, A8, 01, 01, which is 192.168.1.1.
	 */
	private InetAddress getWifiAddress() throws Exception {
		if (wifiManager == null) {
			wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		}

		int ipAddr = wifiManager.getConnectionInfo().getIpAddress();
	
		// The IPv4 address is stored with the first octet in the lowest byte
		byte[] ipAddrByte = new byte[4];
		ipAddrByte[0] = (byte) (ipAddr & 0xff);
		ipAddrByte[1] = (byte) ((ipAddr >> 8) & 0xff);
		ipAddrByte[2] = (byte) ((ipAddr >> 16) & 0xff);
		ipAddrByte[3] = (byte) ((ipAddr >> 24) & 0xff);

		return InetAddress.getByAddress(ipAddrByte);
	}
	
	/**
	 * JmDNS.create is a blocking call, so it runs on its own thread. On any exception jmdns stays
	 * null and discovery is not started; resume tries again because isJmdnsCreated is then false.
	 */
	private void createJmdnsAsync() {
		Runnable createRunnable = new Runnable() {			
			@Override
			public void run() {
				InetAddress addr;
				try {
					addr = getWifiAddress();
					jmdns = JmDNS.create(addr);
				} catch (Exception e) {
					return;
				}
				// Discovery is posted back to the handler rather than run on this thread. With the
				// preference off (the default), listeners are only registered on a later resume.
				if (AppSettings.getInstance().getDefaultPreferences().getBoolean("key_automatically_detect_players", false))
					handler.post(startDiscoveryRunnable);
			}
		};
		Thread creationThread = new Thread(null, createRunnable, "CreatingJmdns");
		creationThread.start();
	}
	
	/**
	 * Sends a "ping" to the server's host, always on port 51414 whatever port the player uses.
	 * Returns true only when the first result row's "product" equals one of the two accepted
	 * names. It runs on the thread that delivers the JmDNS callback, not on the handler.
	 */
	private boolean isMyMoviesServer(WmcPlayer server) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("command", "ping");
		params.put("ip", server.getHost());
		params.put("port", "51414");
			
		StatusClient response = new StatusClient();

		ArrayList<HashMap<String, String>> results = response.request(params);
		
		if (results != null) {
			String product = results.get(0).get("product");
			if ("My Movies for Windows".equals(product) || "My Movies for Windows Media Center".equals(product))
				return true;
		}
		
		return false;
	}
	
	// Saved entries are joined by "sEpArAtOr", their fields by "iNnEr"
	private void loadSavedServers() {
		SharedPreferences prefs = AppSettings.getInstance().getPreferences();
		String savedServers = prefs.getString("ManuallyAddedServers", "");
		if (!TextUtils.isEmpty(savedServers)) {
			String[] list = savedServers.split("sEpArAtOr");
	
			for (String ss : list) {
				String [] src = ss.split("iNnEr", -1);
				WmcPlayer d = new WmcPlayer();
				d.setName(src[0]);
				d.setHost(src[1]);
				d.setPort(Integer.valueOf(src[2]));
				d.setType(MediaSource.SourceType.WMC);
				if (src.length > 3) {
					d.setVersion(src[3]);
					d.setDescription(src[4]);
				}
				else {
					d.setVersion("");
					d.setDescription("");
				}
				manualWmcServers.add(d);
			}
		}
		String savedDunePlayers = prefs.getString("key_dune_players", "");
		if (!TextUtils.isEmpty(savedDunePlayers)) {
			String [] list = savedDunePlayers.split("sEpArAtOr");
			for (String ss : list) {
				String [] src = ss.split("iNnEr", -1);
				BridgeDevice d = new BridgeDevice();
				d.setName(src[0]);
				d.setHost(src[1]);
				d.setPort(src[2]);
				// Rows from "key_dune_players" are marked as non-bridge, while rows from
				// "key_dune_bridge_players" below are marked as bridge, even though both get
				// SourceType.DUNE.
				d.setBridge(false);
				d.setType(MediaSource.SourceType.DUNE);
				duneServers.add(d);
			}
		}
		String savedXbmcPlayers = prefs.getString("key_xbmc_players", "");
		if (!TextUtils.isEmpty(savedXbmcPlayers)) {
			String [] list = savedXbmcPlayers.split("sEpArAtOr");
			for (String ss : list) {
				// No -1 limit here. saveXbmcPlayers writes a single blank for an empty username or
				// password, so all four fields survive the split.
				String [] src = ss.split("iNnEr");
				BridgeDevice d = new BridgeDevice();
				d.setName(src[0]);
				d.setHost(src[1]);
				d.setUsername(src[2]);
				d.setPassword(src[3]);
				d.setType(MediaSource.SourceType.XBMC);
				xbmcServers.add(d);
			}
		}

		String savedDuneBridgePlayers = prefs.getString("key_dune_bridge_players", "");
		if (!TextUtils.isEmpty(savedDuneBridgePlayers)) {
			String [] list = savedDuneBridgePlayers.split("sEpArAtOr");
			for (String ss : list) {
				String [] src = ss.split("iNnEr", -1);
				BridgeDevice d = new BridgeDevice();
				d.setName(src[0]);
				d.setHost(src[1]);
				d.setPort(src[2]);
				d.setBridge(true);
				d.setType(MediaSource.SourceType.DUNE);
				duneBridgeServers.add(d);
			}
		}
	}
	
	/**
	 * Does nothing when no connection is cached for the source.
	 */
	private void disposeRemoteControl(MediaSource source) {
		if (remoteControls.containsKey(source)) {
			remoteControls.get(source).clearListener();
			remoteControls.remove(source);
		}
	}

	/**
	 * Wrapped as a Runnable so the JmDNS creation thread can hand startDiscovery to the handler.
	 */
	private Runnable startDiscoveryRunnable = new Runnable() {
		@Override
		public void run() {
			startDiscovery();
		}
	};

	/**
	 * Undoes startDiscovery: releases the multicast lock, removes the three service listeners and
	 * closes JmDNS. jmdns is set to null so that resume builds a new one.
	 */
	private void stopDiscovery() {
		if (multicastLock != null)
			multicastLock.release();
		if (jmdns != null) {
			jmdns.removeServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmdns.removeServiceListener("_mymoviesremote._tcp.local.", this);
			jmdns.removeServiceListener("_mymoviesdata._tcp.local.", this);
			try { jmdns.close(); } catch (java.io.IOException ignored) { }
			jmdns = null;
		}
	}

	/**
	 * With reference counting on, acquire is only called when the lock is not held, so the count
	 * stays at one and the single release in stopDiscovery balances it. If jmdns does not exist
	 * yet, only the lock is taken; the listeners are registered when the creation thread posts
	 * this method again.
	 */
	private void startDiscovery() {
		if (wifiManager == null) {
			wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		}
		if (multicastLock == null)
			multicastLock = wifiManager.createMulticastLock("serverTrackerLock");
		multicastLock.setReferenceCounted(true);
		if (!multicastLock.isHeld())
			multicastLock.acquire();

		if (jmdns != null) {
			jmdns.addServiceListener("_xbmc-jsonrpc-h._tcp.local.", this);
			jmdns.addServiceListener("_mymoviesremote._tcp.local.", this);
			jmdns.addServiceListener("_mymoviesdata._tcp.local.", this);
		}
	}

	/**
	 * Must run before anything that uses the activity. releaseAll clears the saved lists, so
	 * attaching again after releaseAll reloads them without duplicates.
	 */
	public void attach(Activity activity) {
		this.activity = activity;
		loadSavedServers();
		createJmdnsAsync();
	}
	
	/**
	 * The flags select which list is skipped. (false, true) checks only discovered servers, (true,
	 * false) checks only manual ones, (false, false) checks both, and (true, true) checks neither
	 * and always returns true. A match needs both the host string and the port to be equal.
	 */
	public boolean isNewServer(String host, int port, boolean checkForManual, boolean checkForDiscovered) {
		if (!checkForDiscovered) {
			for (WmcPlayer d : manualWmcServers) {
				if (host.equals(d.getHost()) && (port == d.getPort()))
					return false;
			}
		}
		if (!checkForManual) {
			for (WmcPlayer d : discoveredWmcServers) {
				if (host.equals(d.getHost()) && (port == d.getPort()))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Drops every cached connection and the activity, and clears the saved lists. Discovered lists
	 * and JmDNS are left alone; stop handles those.
	 */
	public void releaseAll() {
		Iterator<Map.Entry<MediaSource, RemoteControlConnection>> it = remoteControls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MediaSource, RemoteControlConnection> pairs = it.next();
			pairs.getValue().clearListener();
		}
		remoteControls.clear();		
		activity = null;

		manualWmcServers.clear();
		duneServers.clear();
		xbmcServers.clear();
		duneBridgeServers.clear();
	}
	
	/**
	 * Matches are collected first and removed afterwards, so the list is not changed while the
	 * for-each is iterating over it. Every entry with that host goes, and the remaining list is
	 * saved once.
	 */
	public void removeDuneBridgePlayersByIp(String ip)
	{
		ArrayList<BridgeDevice> toDelete = new ArrayList<BridgeDevice>();

		for(BridgeDevice s : duneBridgeServers)
		{
			if (s.getHost().equals(ip)) {
				toDelete.add(s);
			}
		}

		for(BridgeDevice s : toDelete)
		{
			duneBridgeServers.remove(s);
			disposeRemoteControl(s);
		}
		saveDuneBridgePlayers();
	}

	/**
	 * Drops any cached connection and rewrites the preference even when the player was not in the
	 * list.
	 */
	public void removeDunePlayer(BridgeDevice server) {
		if (duneServers.contains(server)) {
			duneServers.remove(server);
		}
		disposeRemoteControl(server);
		saveDunePlayers();
	}
	
	/**
	 * A null listener or list is ignored; removing a listener that was never added changes
	 * nothing.
	 */
	public void removeListener(ServerListener listener) {
		if ((listeners == null) || (listener == null))
			return;
		
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void removeManualWmcServer(WmcPlayer server) {
		if (manualWmcServers.contains(server)) {
			manualWmcServers.remove(server);
		}
		disposeRemoteControl(server);
		saveManualWmcServers();
	}
	
	public void removeXbmcPlayer(BridgeDevice server) {
		if (xbmcServers.contains(server)) {
			xbmcServers.remove(server);
		}
		disposeRemoteControl(server);
		saveXbmcPlayers();
	}

	/**
	 * Changes the passed object so it fits this list, then appends it without checking for
	 * duplicates and saves the whole list.
	 */
	public void addDuneBridgePlayer(BridgeDevice server) {
		server.setBridge(true);
		server.setType(MediaSource.SourceType.DUNE);
		duneBridgeServers.add(server);
		saveDuneBridgePlayers();
	}

	public void addDunePlayer(BridgeDevice server) {
		server.setBridge(false);
		server.setType(MediaSource.SourceType.DUNE);
		duneServers.add(server);
		saveDunePlayers();
	}
	
	/**
	 * Duplicates are detected with equals, so a listener is only called once per change.
	 */
	public void addListener(ServerListener listener) {
		for (ServerListener l : listeners) {
			if (l.equals(listener))
				return;
		}
		listeners.add(listener);
	}
	
	public void addManualWmcServer(WmcPlayer server) {
		server.setType(MediaSource.SourceType.WMC);
		manualWmcServers.add(server);
		saveManualWmcServers();
	}
	
	public void addXbmcPlayer(BridgeDevice server) {
		server.setType(MediaSource.SourceType.XBMC);
		xbmcServers.add(server);
		saveXbmcPlayers();
	}
	
	/**
	 * Only discovered entries are cleared; manual lists stay, and listeners are not notified.
	 */
	public void stop() {
		stopDiscovery();
		discoveredWmcServers.clear();
		discoveredXbmcPlayers.clear();
	}
	
	/**
	 * When JmDNS is missing, the async creation is started first; the startDiscovery call right
	 * after it can then only take the lock until the creation thread posts it again.
	 */
	public void resume() {
		if (!isJmdnsCreated()) {
			createJmdnsAsync();
		}
		startDiscovery();
	}
	
	/**
	 * Order is manual WMC, Dune, XBMC, Dune bridge, then discovered WMC servers whose host and
	 * port match no manual entry. Discovered XBMC players are not included. The result is a new
	 * read-only list, so later changes do not show in it.
	 */
	public List<MediaSource> getAllServers() {
		List<MediaSource> list = new ArrayList<MediaSource>();
		for (MediaSource d : manualWmcServers) {
			list.add(d);
		}

		for (MediaSource d: duneServers) {
			list.add(d);
		}

		for (MediaSource d: xbmcServers) {
			list.add(d);
		}

		for (MediaSource d: duneBridgeServers) {
			list.add(d);
		}

		// Discovered servers are only listed when not already added manually
		for (WmcPlayer d: discoveredWmcServers) {
			if (isNewServer(d.getHost(), d.getPort(), true, false)) {
				list.add(d);
			}
		}
		return Collections.unmodifiableList(list);
	}

	/**
	 * Builds the controller type from the source's SourceType; the XBMC controller also gets the
	 * activity. For any other type nothing is cached and null is returned.
	 */
	public RemoteControlConnection getRemoteControl(MediaSource server) {
		if (!remoteControls.containsKey(server)) {
			if (server.getType() == SourceType.WMC)
				remoteControls.put(server, new MyMoviesRemoteController((WmcPlayer)server));
			else if (server.getType() == SourceType.XBMC)
				remoteControls.put(server, new XbmcRemoteController(activity, (BridgeDevice)server));
			else if (server.getType() == SourceType.DUNE)
				remoteControls.put(server, new BridgeRemoteController((BridgeDevice) server));
		}
		return remoteControls.get(server);
	}
	
	private boolean isJmdnsCreated() {
		return (jmdns != null);
	}

	private boolean isValidXbmcPlayer(BridgeDevice server) {
		return true;
	}

	/**
	 * Compares against the stored "host:port" string, so the same address on another port counts
	 * as a different player.
	 */
	private boolean isDiscoveredXbmcPlayer(String host) {
		for (BridgeDevice d : discoveredXbmcPlayers) {
			if (d.getHost().equals(host))
				return true;
		}
		return false;
	}
	
	/**
	 * Collections.unmodifiableList returns a view, so later changes to the list show through it.
	 */
	public List<WmcPlayer> getManualWmcServers() {
		return Collections.unmodifiableList(manualWmcServers);
	}

	public List<BridgeDevice> getDunePlayers() {
		return Collections.unmodifiableList(duneServers);
	}

	public List<BridgeDevice> getDiscoveredXbmcPlayers() {
		return Collections.unmodifiableList(discoveredXbmcPlayers);
	}

	public List<WmcPlayer> getDiscoveredWmcServers() {
		return Collections.unmodifiableList(discoveredWmcServers);
	}

	public List<BridgeDevice> getXbmcPlayers() {
		return Collections.unmodifiableList(xbmcServers);
	}

	/**
	 * Always posted to the handler, so onServersChanged runs on the handler's thread even when
	 * triggered from a JmDNS callback.
	 */
	private Runnable notifyListenersRunnable = new Runnable() {
		
		@Override
		public void run() {
			for (ServerListener l : listeners) {
				l.onServersChanged();
			}
		}
	};
	
	/**
	 * Handled exactly like serviceResolved.
	 */
	@Override
	public void serviceAdded(ServiceEvent serviceEvent) {
		// This method has a Javadoc comment; it forwards the event to serviceResolved unchanged.
		serviceResolved(serviceEvent);
	}

	@Override
	public void serviceRemoved(ServiceEvent serviceEvent) {
		
		// Entries are matched by service name and only the first match is removed. The break ends
		// the loop before the for-each could go on over the changed list. Listeners are notified
		// whether or not anything matched.
		String newServerName = serviceEvent.getName();
		if ("_xbmc-jsonrpc-h._tcp.local.".equals(serviceEvent.getType())) {
			for (BridgeDevice d : discoveredXbmcPlayers) {
				if (d.getName().equals(newServerName)) {
					discoveredXbmcPlayers.remove(d);
					break;
				}
			}
		}
		else {
			for (WmcPlayer d : discoveredWmcServers) {
				if (d.getName().equals(newServerName)) {
					discoveredWmcServers.remove(d);
					break;
				}
			}
		}
		handler.post(notifyListenersRunnable);
	}

	@Override
	public void serviceResolved(ServiceEvent serviceEvent) {
		// Only the first IPv4 address is used. When there is none, the method returns early
		// without notifying listeners.
		ServiceInfo info = serviceEvent.getDNS().getServiceInfo(serviceEvent.getType(), serviceEvent.getName());
		Inet4Address[] addrs = info.getInet4Addresses();
		
		// InetAddress.toString() starts with "/" when no host name is known
		String host = null;
		if (addrs.length > 0) {
			String temp = addrs[0].toString();
			if (temp.length() > 0)
				host = temp.substring(1);
		}
		if (host == null)
			return;
		
		if ("_xbmc-jsonrpc-h._tcp.local.".equals(serviceEvent.getType())) {
			BridgeDevice d = new BridgeDevice();
			d.setHost(host + ":" + info.getPort());
			d.setName(serviceEvent.getName());
			d.setType(SourceType.XBMC);
			if (isValidXbmcPlayer(d) && !isDiscoveredXbmcPlayer(d.getHost())) {
				discoveredXbmcPlayers.add(d);
			}
		}
		else {
			WmcPlayer d = new WmcPlayer();
			d.setHost(host);
			d.setName(serviceEvent.getName());
			
			int port = info.getPort();
			// The data service always gets port 51408, the same port as WmcPlayerType.HOST_PC,
			// whatever port the service advertises.
			if ("_mymoviesdata._tcp.local.".equals(serviceEvent.getType()))
				port = 51408;
			
			d.setPort(port);
			d.setEnabled(true);
			d.setType(SourceType.WMC);
			
			// A quick check against the discovered list comes first, then the blocking ping. The
			// add is posted to the handler and checked again there, since another resolution of
			// the same host and port may have been added in the meantime.
			if (isNewServer(d.getHost(), d.getPort(), false, true)) {
				if (isMyMoviesServer(d)) {
					final WmcPlayer found = d;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isNewServer(found.getHost(), found.getPort(), false, true))
								discoveredWmcServers.add(found);
						}
					});
				}
			}
		}
		
		// The handler runs posts in order, so this notification runs after the add posted above
		// and listeners see the new server.
		handler.post(notifyListenersRunnable);		
	}
	
	/**
	 * Each entry is prefixed with the separator and the first one is cut off afterwards, so
	 * entries A and B give "AiNnErhostiNnErportsEpArAtOrB…". An empty list is saved as "". commit
	 * writes synchronously on the calling thread.
	 */
	private void saveDuneBridgePlayers() {
		StringBuilder saveString = new StringBuilder();			
		for (BridgeDevice d : duneBridgeServers) {
			saveString.append("sEpArAtOr");
			saveString.append(d.getName());
			saveString.append("iNnEr");
			saveString.append(d.getHost());
			saveString.append("iNnEr");
			saveString.append(d.getPort());
		}
		String newValue = "";
		if (saveString.length() > 0) {
			newValue = saveString.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.getInstance().getPreferences().edit().putString("key_dune_bridge_players", newValue).commit();
	}

	private void saveDunePlayers() {
		StringBuilder saveString = new StringBuilder();			
		for (BridgeDevice d : duneServers) {
			saveString.append("sEpArAtOr");
			saveString.append(d.getName());
			saveString.append("iNnEr");
			saveString.append(d.getHost());
			saveString.append("iNnEr");
			saveString.append(d.getPort());
		}
		String newValue = "";
		if (saveString.length() > 0) {
			newValue = saveString.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.getInstance().getPreferences().edit().putString("key_dune_players", newValue).commit();
	}

	/**
	 * Writes the five fields that loadSavedServers reads back with its -1 split.
	 */
	private void saveManualWmcServers() {
		StringBuilder saveString = new StringBuilder();			
		for (WmcPlayer d : manualWmcServers) {
			saveString.append("sEpArAtOr");
			saveString.append(d.getName());
			saveString.append("iNnEr");
			saveString.append(d.getHost());
			saveString.append("iNnEr");
			saveString.append(d.getPort());
			saveString.append("iNnEr");
			saveString.append(d.getVersion());
			saveString.append("iNnEr");
			saveString.append(d.getDescription());
		}
		String newValue = "";
		if (saveString.length() > 0) {
			newValue = saveString.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.getInstance().getPreferences().edit().putString("ManuallyAddedServers", newValue).commit();
	}
	
	/**
	 * Writes the four fields that loadSavedServers expects for this key.
	 */
	private void saveXbmcPlayers() {
		StringBuilder saveString = new StringBuilder();			
		for (BridgeDevice d : xbmcServers) {
			saveString.append("sEpArAtOr");
			saveString.append(d.getName());
			saveString.append("iNnEr");
			saveString.append(d.getHost());
			saveString.append("iNnEr");
			// A blank keeps the field in place when the value is empty
			String username = d.getUsername();
			if (username != null && username.length() > 0)
				saveString.append(username);
			else
				saveString.append(" ");
			saveString.append("iNnEr");
			String password = d.getPassword();
			if (password != null && password.length() > 0)
				saveString.append(password);
			else
				saveString.append(" ");
		}
		String newValue = "";
		if (saveString.length() > 0) {
			newValue = saveString.substring("sEpArAtOr".length()).toString();
		}
		AppSettings.getInstance().getPreferences().edit().putString("key_xbmc_players", newValue).commit();
	}

	public boolean isOnline(BridgeDevice player) {
		return false;
	}


	/**
	 * Builds a separate list straight from preferences and leaves duneBridgeServers untouched; the
	 * bridge flag is not set here. Without the -1 limit an empty trailing port drops out of the
	 * split, which is why the port is guarded by a length check.
	 */
	public ArrayList<BridgeDevice> loadDuneBridgePlayers() {
		ArrayList<BridgeDevice> list = new ArrayList<BridgeDevice>();
		SharedPreferences prefs = AppSettings.getInstance().getPreferences();

		String savedDuneBridgePlayers = prefs.getString("key_dune_bridge_players", "");
		if (!TextUtils.isEmpty(savedDuneBridgePlayers)) {
			String [] listStripped = savedDuneBridgePlayers.split("sEpArAtOr");
			for (String s : listStripped) {
				BridgeDevice i = new BridgeDevice();
				String[] fields = s.split("iNnEr");
				i.setName(fields[0]);
				i.setHost(fields[1]);
				if(fields.length > 2)
					i.setPort(fields[2]);
				i.setType(MediaSource.SourceType.DUNE);
				list.add(i);
			}
		}
		return list;

	}

	/**
	 * Called on the handler's thread whenever discovered entries change.
	 */
	public interface ServerListener {
		public void onServersChanged();
	}
}
