/*
 * Builds player models directly, without going through any screen, and sends keys through the
 * remote controller classes. Then it checks what the HomeServerStub and DuneStub recorded, both
 * started once for the class on this run's own loopback address. The controllers send in the
 * background, so each check polls with App.waitFor. A wait whose condition is never true simply
 * runs the looper for that long.
 */
package remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.BridgeDevice;
import app.model.WmcPlayer;
import dk.alvelor.mymoviesforandroidcore.ui.remote.BridgeRemoteController;
import dk.alvelor.mymoviesforandroidcore.ui.remote.MyMoviesRemoteController;
import harness.App;
import homestub.DuneStub;
import homestub.HomeServerStub;

/** What each remote controller puts on the wire for a key, as the players' stand-ins receive it. */
@RunWith(RobolectricTestRunner.class)
public class ControllerCommandEncodingTest {
    private static HomeServerStub homeServer;
    /** A loopback address of this run's own, so test runs side by side on this machine keep apart. */
    static final String HOST = "127.0.1." + (2 + ProcessHandle.current().pid() % 250);
    private static DuneStub dune;

    @BeforeClass
    public static void startPlayers() throws Exception {
        homeServer = HomeServerStub.start(HOST, 51414, 51415, 51408);
        dune = DuneStub.start(HOST, 80);
    }

    @AfterClass
    public static void stopPlayers() {
        // Stopped after the last test so that other classes can bind the same address and ports
        // again.
        homeServer.stop();
        dune.stop();
    }

    /**
     * Returns the last recorded line starting with the command and a space. With no match it
     * returns the string "null", so callers can call contains on the result without a null check.
     */
    private static String lastReceived(String command) {
        String found = null;
        for (String r : homeServer.received())
            if (r.startsWith(command + " "))
                found = r;
        return String.valueOf(found);
    }

    @Test
    public void wmcKeysGoAsSendkeyToThePlayersPortAndPowerIsDropped() {
        WmcPlayer player = new WmcPlayer();
        player.setName("Host PC");
        player.setIp(HOST);
        // 51408 is the third port the home server was started with.
        player.setPort(51408);
        MyMoviesRemoteController controller = new MyMoviesRemoteController(player);

        controller.sendCommand("VolumeUp");
        assertTrue(homeServer.received().toString(), App.waitFor(() -> lastReceived("sendkey").contains("key=VolumeUp"), 3000));

        // The count is taken before Power is sent. After 300 ms of looper time it must be
        // unchanged, which shows that no request went out for that key.
        int before = homeServer.received().size();
        controller.sendCommand("Power");
        App.waitFor(() -> false, 300);
        assertEquals(before, homeServer.received().size());
    }

    @Test
    public void duneKeysGoAsIrCodesDirectlyOrThroughTheServersBridge() {
        BridgeDevice direct = new BridgeDevice();
        direct.setName("Living room");
        direct.setIp(HOST);
        // As the remote screen does: polling the player's status first points the sender at it.
        BridgeRemoteController directController = new BridgeRemoteController(direct);
        directController.disconnect();
        App.waitFor(() -> false, 300);
        // The DuneStub records each IR code it receives, and the assertion waits up to 3 s for
        // this one.
        directController.sendCommand2("E01FBF00");
        assertTrue(App.waitFor(() -> dune.irCodes().contains("E01FBF00"), 3000));

        // Registers "Bedroom" on the home server as a bridge entry pointing at the DuneStub's
        // HOST:80, so the server has somewhere to forward the code.
        homeServer.addBridgeDevice("Bedroom", "Dune", HOST + ":80");
        BridgeDevice bridged = new BridgeDevice();
        bridged.setName("Bedroom");
        // The bridged device's address is the home server's 51414 port, not the player's. The code
        // therefore reaches the DuneStub only through the server.
        bridged.setIp(HOST + ":51414");
        bridged.setBridge(true);
        BridgeRemoteController bridgedController = new BridgeRemoteController(bridged);
        bridgedController.disconnect();
        App.waitFor(() -> false, 300);
        bridgedController.sendCommand2("AF50BF00");
        assertTrue(homeServer.received().toString(), App.waitFor(() -> dune.irCodes().contains("AF50BF00"), 3000));
        String sent = lastReceived("sendremotebridgedevicecommand");
        // The forwarded request must name the bridge entry and carry the code in its cmd and
        // ir_code parameters.
        assertTrue(sent, sent.contains("device=Bedroom") && sent.contains("cmd=ir_code&ir_code=AF50BF00"));
    }
}
