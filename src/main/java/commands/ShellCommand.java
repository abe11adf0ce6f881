/*
 * Runs a shell string through sh in a new process. A string that starts with "./" runs as a script
 * file. Any other string runs as an inline command through sh -c.
 */
package commands;

import com.almevel.m4dplayer.util.LogUtil;

import java.io.IOException;

public class ShellCommand extends Command {

    private static String TAG = "ShellCommand";
    String script ="";

    public ShellCommand(String command) {
        // The name passed up is TAG, so getName returns "ShellCommand" for every instance.
        super(TAG);
        this.script = command;
    }

    @Override
    public void execute() {
        super.execute();

        // A null script means execute does nothing beyond the base warning.
        if ( script != null ) {
            String[] commandLine = null;
            if (script.startsWith("./")) {
                // script file, run as: sh ./script.sh
                LogUtil.debug(TAG, "ShellCommand::execute", "Type : script shell");
                commandLine = new String[]{"sh", script};
            } else {
                // inline command, run as: sh -c "<command>"
                LogUtil.debug(TAG, "ShellCommand::execute", "Type : commande shell");
                commandLine = new String[]{"sh", "-c", script};
            }

            try {
                // exec starts the process and returns at once; nothing here waits for it or reads
                // its output. Only an IOException from starting it is caught and logged.
                Runtime.getRuntime().exec(commandLine);
            }
            catch (IOException e) {
                LogUtil.error(TAG, "ShellCommand::execute", "Command - incorrect format : "+ script);
                LogUtil.error(TAG, "ShellCommand::execute", "IOException  : "+ e.getMessage());
            }
        }
    }
}
