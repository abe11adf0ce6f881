/*
 * Forces Build.VERSION.SDK_INT to 27 through reflection and checks that
 * UncaughtExceptionFixer.handle returns without throwing. The two calls cover the first lookup and
 * the cached result that follows it.
 */
package exceptions;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionFixerTest {
    /**
     * Captured when the instance is created, before the test changes the field, so restoreSdk can
     * put it back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void onApi27WithoutAPreHandlerTheErrorIsLeftAlone() throws Exception {
        // a JVM's Thread has no getUncaughtExceptionPreHandler: the failed lookup is cached, not thrown
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        UncaughtExceptionFixer fixer = new UncaughtExceptionFixer();
        fixer.handle(null, new RuntimeException());
        fixer.handle(null, new RuntimeException());
    }
}
