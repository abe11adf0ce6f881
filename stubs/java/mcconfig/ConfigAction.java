package mcconfig;

/**
 * Stand-in for MediaContact's client library (not served): actions of the MediaContact configuration service.
 */
public enum ConfigAction {
    READ,
    WRITE
}
