/*
 * Holds a profile's static addressing (address, gateway, netmask and two DNS servers) as immutable
 * strings stored unchecked, so any of them may be null.
 */
package wifi;

/**
 * Static IP settings of a Wi-Fi profile.
 */
public class IpSettings {
    public final String ipAddress;
    public final String gateway;
    public final String netmask;
    public final String dns1;
    public final String dns2;

    public IpSettings(String ipAddress, String gateway, String netmask, String dns1, String dns2) {
        this.ipAddress = ipAddress;
        this.gateway = gateway;
        this.netmask = netmask;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }
}
