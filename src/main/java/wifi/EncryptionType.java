package wifi;

/**
 * How the traffic of the network is encrypted.
 */
public enum EncryptionType {
    NONE,
    WEP,
    TKIP,
    AES
}
