/*
 * Turns a URI string into an Intent at construction and wraps it in a StartServiceCommand, which
 * execute later runs.
 */
package commands;

import android.content.Context;
import android.content.Intent;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.util.Globals;

import java.net.URISyntaxException;

public class StartServiceFromUriCommand extends Command {

    private static String TAG = "StartServiceFromUriCommand";
    private StartServiceCommand startServiceCommand = null;

    public StartServiceFromUriCommand(Context context, String uri) {
        super(TAG);
        Intent intent = null;
        try {
            // The uri first goes through Globals.INSTANCE.parse, and the result is read by
            // Intent.parseUri with flags 0.
            intent = Intent.parseUri(Globals.INSTANCE.parse(uri), 0);
        } catch (URISyntaxException e) {
            LogUtil.error(TAG, "StartServiceFromUriCommand::execute", "Invalid URI");
        }
        if (null != intent) {
            startServiceCommand = new StartServiceCommand(context, intent);
        } else {
            startServiceCommand = null;
        }
    }

    @Override
    public void execute() {
        super.execute();
        if ( startServiceCommand != null ){
            startServiceCommand.execute();
        }
    }
}
