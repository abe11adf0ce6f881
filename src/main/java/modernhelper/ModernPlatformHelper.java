package modernhelper;

import helper.PlatformHelper;

/**
 * Platform services for SDK level 34 and later.
 */
public class ModernPlatformHelper extends PlatformHelper {
}
