/*
 * Builds a service Intent from a class name plus one string extra, then hands it to a
 * StartServiceCommand that execute runs.
 */
package commands;

import android.content.Context;
import android.content.Intent;

public class StartServiceFromClassnameCommand extends Command {

    private static String TAG = "StartServiceFromClassnameCommand";
    private StartServiceCommand startServiceCommand = null;

    public StartServiceFromClassnameCommand(Context context, String className, String extra, String extraValue) {
        super(TAG);
        String packageName = context.getPackageName();
        /*
        si la className contient mediacontactlib, le service est lancé
        dans le package MediaContact
        par defaut le package du service est celui de context
         */
        if (className.contains("mediacontactlib")){
            // Any class name containing "mediacontactlib" is aimed at this fixed package instead.
            packageName =  "com.almevel.mediacontact";
        }
        // If any of the four strings is empty, no inner command is made and execute only logs. For
        // example, extraValue "" gives a no-op. All four arguments must be non-null, since each is
        // dereferenced here.
        if (!(packageName.isEmpty() || className.isEmpty() || extra.isEmpty() ||  extraValue.isEmpty())) {
            Intent intent = new Intent().setClassName(packageName, className).putExtra(extra, extraValue);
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
