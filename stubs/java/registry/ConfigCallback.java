package registry;

import android.os.Bundle;

/**
 * Stand-in for MediaContact's client library (not served): receives the answers of MediaContact's configuration service (McConfigResultReceiver).
 */
public interface ConfigCallback {
    void onConfigMessage(int code, Bundle bundle);
}
