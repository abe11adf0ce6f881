package platform;

import helper.PlatformHelper;

/**
 * Creates the platform helper.
 */
public class PlatformFactory {
    public PlatformHelper createPlatformHelper() {
        return new PlatformHelper();
    }
}
