package wifi;

/**
 * The EAP method of an enterprise network; NONE for the others.
 */
public enum EapMethod {
    NONE,
    PEAP,
    TLS,
    TTLS,
    PWD
}
