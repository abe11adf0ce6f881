package wifi;

/**
 * How a station authenticates to the network.
 */
public enum AuthenticationType {
    OPEN,
    SHARED,
    WPA_PSK,
    WPA2_PSK,
    WPA_EAP,
    WPA2_EAP
}
