/*
 * Reads Build.VERSION.SDK_INT reflectively, once, at class initialization, so the class loads even
 * where that class is absent. A failure, a non-Integer value, or a value of zero or less all yield
 * null.
 */
package sdkinfo;

final class SdkInt {
    public static final SdkInt INSTANCE = new SdkInt();

    public static final Integer SDK_INT;

    static {
        Integer num;
        try {
            Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
            if (value instanceof Integer) {
                num = (Integer) value;
            } else {
                num = null;
            }
        } catch (Throwable e) {
            num = null;
        }
        SDK_INT = (num == null || num.intValue() <= 0) ? null : num;
    }

    private SdkInt() {
    }
}
