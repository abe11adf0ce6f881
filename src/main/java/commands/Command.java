/*
 * Base class for named actions: the default execute only logs a warning, so each subclass calls it
 * before doing its own work.
 */
package commands;

import com.almevel.m4dplayer.util.LogUtil;

public abstract class Command {

    private static String TAG = "AbtractCommand";
    private String name;

    public Command(String name) {
        this.name = name;
    }

    public void execute() {
        LogUtil.warning(TAG, "execute", "");
    }

    public String getName() {
        return name;
    }
}
