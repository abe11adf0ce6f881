package mcconfig;

/**
 * Stand-in for MediaContact's client library (not served): extra names of the MediaContact configuration service intents and answers.
 */
public enum ConfigExtra {
    KEY,
    VALUE,
    RESULT_RECEIVER
}
