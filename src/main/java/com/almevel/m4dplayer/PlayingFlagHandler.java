/*
 * Handles player start and stop messages. It updates the shared playerActive flag, writes
 * M4DPlayingFlag.txt as "on", "off" or empty, moves the file to the config location, and enables
 * the start button only after a stop. A stop that follows an API start restarts the player in auto
 * mode.
 */
package com.almevel.m4dplayer;

import android.os.Handler;
import android.os.Message;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.MCFileProvider;
import com.almevel.m4dplayer.util.Util;

import java.io.File;
import java.io.FileOutputStream;

class PlayingFlagHandler
        extends Handler
{
    PlayingFlagHandler() {}

    public void handleMessage(Message paramMessage)
    {
        String flagText = "";
        // Any other code writes an empty flag file and disables the start button, since
        // startEnabled stays false.
        File localFile = new File(Util.getM4DDatabaseFolder() + "/M4DPlayingFlag.txt");
        boolean startEnabled = false;
        switch (paramMessage.what)
        {
            default:
                break;
            // On start the button stays disabled while the player runs.
            case 0:
                LogUtil.info("M4DClientApplication", "handleMessage", "PLAYER_STARTED message received");
                M4DClientApplication.playerActive = true;
                flagText = "on";
                break;
            case 1:
                LogUtil.info("M4DClientApplication", "handleMessage", "PLAYER_STOPPED message received");
                M4DClientApplication.playerActive = false;
                if (M4DClientApplication.startedByApi)
                {
                    LogUtil.info("M4DClientApplication", "handleMessage", "Restart the player in auto mode");
                    M4DConfigActivity.instance.startPlayerIfReady(false);
                    // Cleared after the restart so that only the first stop after an API start
                    // triggers it.
                    M4DClientApplication.startedByApi = false;
                }
                flagText = "off";
                startEnabled = true;
                break;
        }
        // Write and move failures are only logged, and the button update below runs regardless.
        try (FileOutputStream localFileOutputStream = new FileOutputStream(localFile))
        {
            localFileOutputStream.write(flagText.getBytes());
            localFileOutputStream.close();
            MCFileProvider.moveFile(localFile.getAbsolutePath(), "/config/M4DPlayingFlag.txt");
        }
        catch (Exception localException)
        {
            LogUtil.error("M4DClientApplication", "onCreate", "Unable to create M4DPlayingFlag.txt.");
        }
        // No button is updated when the activity has none.
        if (M4DConfigActivity.getStartButton() != null) {
            M4DConfigActivity.getStartButton().setEnabled(startEnabled);
        }
    }
}
