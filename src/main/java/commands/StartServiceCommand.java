/*
 * Starts an Android service from a Context and an Intent given at construction. It checks both for
 * null before calling startService.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;

public class StartServiceCommand extends Command {

    private static String TAG = "StartServiceCommand";
    private Context context;
    private Intent intent;

    public StartServiceCommand(Context context, Intent intent) {
        super(TAG);
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void execute() {
        super.execute();

        // A missing context or intent is logged as an error and the call returns without starting
        // anything; context is checked first.
        if (context == null) {
            LogUtil.error(TAG, "StartServiceCommand::execute", "No valid context");
            return;
        } else if (intent == null) {
            LogUtil.error(TAG, "StartServiceCommand::execute", "No valid intent");
            return;
        }

        LogUtil.info(TAG, "StartServiceCommand::execute", "Starting service");
        context.startService(intent);
    }
}
