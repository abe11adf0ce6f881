/*
 * Records uncaught throwables as stack-trace files in the player's temporary folder, then hands
 * each one to the handler that was the default when the logger was built. Building a logger first
 * deletes .stacktrace files there that are more than a week old. On a crash, the stack trace is
 * rendered to a string and written as Dump_<timestamp>.stacktrace before the saved handler is
 * called.
 */
package com.almevel.m4dplayer;

import android.content.Context;

import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Crash log
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler
{

    private Thread.UncaughtExceptionHandler defaultHandler; // Default listener
    private String logDirectory; // Tmp directory
    private String extension = ".stacktrace";

    public CrashLogger(Context context)
    {
        // Any Exception thrown during setup or cleanup is swallowed, so a failed cleanup does not
        // stop the logger from being built.
        try
        {
            this.logDirectory = Util.getM4DTmpFolder();
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Remove .stacktrace files older than one week from the tmp folder
            long oneWeek = 7L * 24 * 60 * 60 * 1000;
            // Current time - 1 week
            long fileLastModifiedDate = System.currentTimeMillis() - oneWeek;
            File directory = new File(this.logDirectory);
            if (directory.exists())
            {
                File[] files = directory.listFiles();
                for (File file : files)
                {
                    String fileName = file.getName();
                    if (fileName.lastIndexOf(".") != -1 && fileName.length() != 0)
                    {
                        // Takes the text from the last dot onward, so Dump_x.STACKTRACE gives
                        // .STACKTRACE, which still matches because the case is ignored; names
                        // without a dot are skipped.
                        String extensionTmp = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                        if (extensionTmp.equalsIgnoreCase(this.extension))
                        {
                            // The cutoff is now minus 604,800,000 ms (7 × 24 × 60 × 60 × 1000), so
                            // only dumps last modified more than seven days ago are deleted.
                            if (file.lastModified() < fileLastModifiedDate)
                            {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Nothing to do
        }
    }

    /**
     * Format date (yyyy-MM-dd_kk-mm-ss)
     *
     * @return date
     */
    private String formatTimestamp()
    {
        // kk is the hour of day from 1 to 24, so midnight prints as 24, and the time is rendered
        // in the PST zone whatever the device's zone is.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
        return dateFormat.format(new Date());
    }

    /**
     * Save crash log
     *
     * @param stringCrashLog Crash information
     * @param filename       File name
     */
    private void writeToFile(String stringCrashLog, String filename)
    {
        LogUtil.error("M4DExceptionLogger", "writeToFile", stringCrashLog);

        try
        {
            // An existing file with the same name is overwritten, so two crashes in the same
            // second keep only the later dump; write failures are only printed.
            BufferedWriter bos = new BufferedWriter(new FileWriter(this.logDirectory + "/" + filename));

            bos.write(stringCrashLog);
            bos.flush();
            bos.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // An OutOfMemoryError ends the process at once, before any stack trace is built or saved.
        if (ex instanceof OutOfMemoryError)
        {
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
        String timestamp = formatTimestamp();

        final StringWriter stackInfo = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stackInfo);
        ex.printStackTrace(printWriter);
        String stacktrace = stackInfo.toString();
        printWriter.close();

        String filename = "Dump_" + timestamp + this.extension;

        // Write stacktrace
        if (this.logDirectory != null)
        {
            writeToFile(stacktrace, filename);
        }

        // Passing the crash on lets the previous default handler run its own handling after the
        // dump.
        this.defaultHandler.uncaughtException(thread, ex);
    }
}
