package helper;

/**
 * Platform services for the SDK levels before 34.
 */
public class PlatformHelper {
}
