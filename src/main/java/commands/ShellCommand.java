package commands;

import com.almevel.m4dplayer.util.LogUtil;

import java.io.IOException;

/**
 * Runs a script or inline command through sh; exec starts the process without waiting for it or
 * reading its output.
 */
public class ShellCommand extends Command {

    private static String TAG3 = "ShellCommand";
    String script ="";

    public ShellCommand(String command) {
        super(TAG3);
        this.script = command;
    }

    @Override
    public void execute() {
        super.execute();

        // A null script runs nothing; only the "./" prefix selects file mode.
        if ( script != null ) {
            String[] ShellCommand = null;
            if (script.startsWith("./")) {
                // script file, run as: sh ./script.sh
                LogUtil.debug(TAG3, "ShellCommand::execute", "Type : script shell");
                ShellCommand = new String[]{"sh", script};
            } else {
                // inline command, run as: sh -c "<command>"
                LogUtil.debug(TAG3, "ShellCommand::execute", "Type : commande shell");
                ShellCommand = new String[]{"sh", "-c", script};
            }

            try {
                Runtime.getRuntime().exec(ShellCommand);
            }
            catch (IOException e) {
                LogUtil.error(TAG3, "ShellCommand::execute", "Command - incorrect format : "+ script);
                LogUtil.error(TAG3, "ShellCommand::execute", "IOException  : "+ e.getMessage());
            }
        }
    }
}
