package app.model;

/**
 * A Dune or XBMC/Kodi media player, reached directly at host:port or through the home server's
 * bridge.
 */
public class BridgeDevice extends MediaSource {

    private String host = "";
    private String port = "";
    private String username;
    private String password;
    private boolean bridge;
    private String deviceType;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    /** The host's IP address; the same value as getHost. */
    public String getIp() { return host; }
    public void setIp(String ip) { this.host = ip; }
    public String getPort() { return port; }
    public void setPort(String port) { this.port = port; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    /** True when the player is reached through the home server's bridge. */
    public boolean isViaBridge() { return bridge; }
    public void setBridge(boolean bridge) { this.bridge = bridge; }
    /** The player model, as chosen on the add-player screen. */
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
}
