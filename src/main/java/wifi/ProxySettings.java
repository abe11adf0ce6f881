/*
 * Holds a profile's proxy host, port and exclusion list as immutable fields, stored exactly as
 * passed.
 */
package wifi;

/**
 * Proxy of a Wi-Fi profile.
 */
public class ProxySettings {
    public final String host;
    public final int port;
    public final String exclusionList;

    public ProxySettings(String host, int port, String exclusionList) {
        this.host = host;
        this.port = port;
        this.exclusionList = exclusionList;
    }
}
