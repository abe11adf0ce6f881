package sdkinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import helper.PlatformHelper;
import modernhelper.ModernPlatformHelper;
import platform.PlatformFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiLevelFactoryTest {
    @Test
    public void sdk35GetsTheModernHelper() {
        assertEquals(Integer.valueOf(35), SdkInt.SDK_INT);
        assertTrue(new ApiLevelFactory().createPlatformHelper() instanceof ModernPlatformHelper);
        assertEquals(PlatformHelper.class, new PlatformFactory().createPlatformHelper().getClass());
    }
}
