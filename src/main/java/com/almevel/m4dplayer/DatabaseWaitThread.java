package com.almevel.m4dplayer;

import android.content.Intent;

import com.almevel.m4dplayer.util.Util;

import java.io.File;

/**
 * class DatabaseWaitThread
 */
public class DatabaseWaitThread extends Thread
{
    final M4DConfigActivity configActivity;
	private volatile boolean running = true; // For thread blocking state

    public DatabaseWaitThread(M4DConfigActivity activity)
    {
        this.configActivity = activity;
    }

    public void cancel()
    {
        running = false;
    }

    @Override
    public void run()
    {
        // Polls once per second for this file; cancel() ends the wait, and nothing is started
        // after a cancel.
        File dbFile = new File(Util.getM4DDatabaseFolder() + "/T_M4DScreensTypes.xml");

        // Blocks until the media contact database is available
        while (!dbFile.exists() && running)
        {
            try
            {
                Thread.sleep(1000); // Wait between each test
            }
            catch(InterruptedException ex)
            {
                // Nothing to do
            }
        }

        // Database file has been created: restart the configuration activity
        if (running && !M4DClientApplication.playerActive)
        {
            // Skipped while the player is active, so a running player is not replaced by the
            // configuration screen.
            M4DConfigActivity.runInitCommandIfPresent();
            Intent intent = new Intent(Util.getContext(), M4DConfigActivity.class);
            this.configActivity.startActivity(intent);
        }
    }
}
