/*
 * Checks that ApiLevelFactory, on the SDK level Robolectric runs this test with, creates a
 * ModernPlatformHelper.
 */
package sdkinfo;

import static org.junit.Assert.assertTrue;

import modernhelper.ModernPlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiLevelFactoryTest {
    @Test
    public void sdk35GetsTheModernHelper() {
        assertTrue(new ApiLevelFactory().createPlatformHelper() instanceof ModernPlatformHelper);
    }
}
