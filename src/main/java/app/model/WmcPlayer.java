package app.model;

/**
 * A Windows Media Center host that runs the collection's player service: found on the network
 * or entered by hand, reached at host:port, woken by Wake-on-LAN through its MAC address.
 */
public class WmcPlayer extends MediaSource {

    private String host = "";
    private int port = 51408;
    private String version = "";
    private String description = "";
    private String macAddress;
    private String wakeAfterWol;
    private String deviceType;
    private String username;
    private String password;

    public WmcPlayer() {
        type = SourceType.WMC;
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    /** The host's IP address; the same value as getHost. */
    public String getIp() { return host; }
    public void setIp(String ip) { this.host = ip; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getWakeAfterWol() { return wakeAfterWol; }
    public void setWakeAfterWol(String wakeAfterWol) { this.wakeAfterWol = wakeAfterWol; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
