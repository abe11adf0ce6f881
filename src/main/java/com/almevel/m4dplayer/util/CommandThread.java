/*
 * Runs one PlayerCommand on its own thread by passing its command line to Util.runPlayer. For
 * Start it first blocks until the view reports that OpenGL is ready. If the native player then
 * returns non-zero, it finishes the current activity. After the run, Consolidate and InitInfos
 * move the player's output files from the M4D root folder to fixed provider paths.
 */
package com.almevel.m4dplayer.util;

import android.app.Activity;

import com.almevel.m4dplayer.M4DPlayerActivity;
import com.almevel.m4dplayer.M4DPlayerView;
import com.almevel.m4dplayer.PlayerCommand;

import java.io.File;

class CommandThread extends Thread {
    final PlayerCommand command;
    final String commandLine;

    CommandThread(PlayerCommand command, String commandLine) {
        this.command = command;
        this.commandLine = commandLine;
    }

    @Override
    public void run() {
        // Stays true for every command except Start, because only Start waits for OpenGL.
        boolean render = true;
        if (PlayerCommand.Start == command) {
            LogUtil.info("Util", "executeCommand", "Wait for OpenGL");
            render = M4DPlayerView.getInstance().waitForOpenGL();
        }
        if (render) {
            // For Start the log shows a placeholder instead of the command line itself.
            LogUtil.info("Util", "executeCommand", "Executing new command: " + (PlayerCommand.Start == command ? "\"\" (Start)" : commandLine));
            int returnCode = Util.runPlayer(commandLine);
            // A non-zero code from any other command is ignored here.
            if ((0 != returnCode) && (command == PlayerCommand.Start)) {
                Activity activity = M4DPlayerActivity.instance;
                if (activity != null) {
                    activity.finish();
                }
                LogUtil.error("Util", "executeCommand", "unable to start M4DPlayer native code");
            }
        } else {
            LogUtil.error("Util", "executeCommand", "OpenGL initialization failure");
        }
        // These file moves do not depend on the return code, so they run after a failed command as
        // well. Consolidate moves both the log and the users-infos file, and InitInfos moves only
        // the users-infos file.
        if (PlayerCommand.Consolidate == command) {
            String M4DLogFile = (new File(Util.getM4DRootFolder(), "M4DLog.txt")).getPath();
            MCFileProvider.moveFile(M4DLogFile, "/mediacontact/mcc/mediacontact/system/out/normal/m4dlog.txt", true);
        }
        if (((PlayerCommand.Consolidate == command) || (PlayerCommand.InitInfos == command))) {
            String M4DUsersInfosFile = (new File(Util.getM4DRootFolder(), "usersinfos.txt")).getPath();
            MCFileProvider.moveFile(M4DUsersInfosFile, "/mediacontact/mcc/mediacontact/system/out/normal/usersinfos.txt");
        }
        LogUtil.info("Util", "executeCommand", "Command " + (PlayerCommand.Start == command ? "\"\" (Start) " : commandLine) + " executed");
    }
}
