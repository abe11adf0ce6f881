/*
 * Moves files between local storage and a content provider whose URIs are a fixed authority prefix
 * followed by the given path, so provider paths are expected to begin with "/". getFile and
 * getFileDescriptor read from the provider. copyFile writes to it, and moveFile builds on copyFile
 * by deleting the local source only after a whole copy. Failures are logged and reported through
 * return values rather than thrown. Every method reaches the resolver through Util.getContext(),
 * so Util.Init must have run first.
 */
package com.almevel.m4dplayer.util;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MCFileProvider {
    private static final String TAG = "MCFileProvider";

    /**
     * Uses truncating mode "w" and ignores whether the copy succeeded.
     */
    public static void copyFile(String source, String target) {
        copyFile(source, target, false);
    }

    /**
     * Streams a provider file into a local file in 1 KB chunks; any failure is only logged, and
     * the target is created only once the provider stream has opened.
     */
    public static void getFile(String source, String target) {
        ContentResolver cr = Util.getContext().getContentResolver();

        File targetFile = new File(target);
        InputStream in = null;
        OutputStream out = null;

        try {
            in = cr.openInputStream(Uri.parse("content://com.almevel.mediacontact.fileprovider" + source));
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer, 0, 1024)) > 0) {
                out.write(buffer, 0, len);
            }

        } catch (Exception e) {
            LogUtil.warning(TAG, "getFile", "Unable to open MediaContact file provider: \"" + source + "\". Error: " + e.getMessage());
        } finally {
            // The output is closed before the input, so buffered bytes are flushed to the local
            // file before the provider stream is released.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * detachFd hands the raw descriptor to the caller, who then owns it and must close it; -1
     * signals that the provider reported the file as not found.
     */
    public static int getFileDescriptor(String source) {
        try {
            Uri sourceUri = Uri.parse("content://com.almevel.mediacontact.fileprovider" + source);
            return Util.getContext().getContentResolver().openFileDescriptor(sourceUri, "r").detachFd();
        }
        catch(java.io.FileNotFoundException e) {
            LogUtil.warning(TAG, "getFileDescriptor", e.getMessage());
            return -1;
        }
    }

    public static void moveFile(String source, String target) {
        moveFile(source, target, false);
    }

    /**
     * Copies a local file to a provider path and tells whether it was copied whole. A missing or
     * zero-length source is skipped with a warning, and no service is started. append selects mode
     * "wa" so the provider adds to the file instead of truncating it.
     */
    public static boolean copyFile(String source, String target, boolean append) {
        File sourceFile = new File(source);
        if (!sourceFile.exists() || sourceFile.length() == 0) {
            LogUtil.warning(TAG, "copyFile", "Unable to open MediaContact file provider file not exists or is empty: " + source);
            return false;
        }

        ContentResolver cr = Util.getContext().getContentResolver();

        String mode = "w";
        if (append) {
            mode = "wa";
        }

        InputStream in = null;
        OutputStream out = null;
        // A 10 KB buffer, ten times the one getFile uses.
        byte[] b = new byte[10240];
        int len;
        boolean copied = false;

        try {
            in = new FileInputStream(sourceFile);
            out = cr.openOutputStream(Uri.parse("content://com.almevel.mediacontact.fileprovider" + target), mode);
            while ((len = in.read(b)) > 0) {
                out.write(b, 0, len);
            }
            // Set only after the read loop ends normally, so an exception part way through leaves
            // it false.
            copied = true;
        } catch (Exception e) {
            LogUtil.warning(TAG, "copyFile", "Unable to open MediaContact file provider " + "content://com.almevel.mediacontact.fileprovider" + target + ". " + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Closing the provider stream can be where written data is committed, so a close
                // failure also counts as a failed copy.
                copied = false;
                e.printStackTrace();
            }
        }

        // Trigger the MediaContact service McFileProviderService after copying a "MCVariablesRequest." file
        File targetFile = new File(target);
        String targetFileName = targetFile.getName();
        // Only the last path part is tested, e.g. "/x/MCVariablesRequest.ini" gives
        // "MCVariablesRequest.ini", which matches.
        if (targetFileName.startsWith("MCVariablesRequest.")) {
            Intent mediaCntctIntent = new Intent().setClassName("com.almevel.mediacontact", "com.almevel.mediacontactlib.McFileProviderService");
            Util.getContext().startService(mediaCntctIntent);
        }
        return copied;
    }

    /**
     * The source is deleted only once copyFile has copied it whole.
     */
    public static void moveFile(String source, String target, boolean append) {
        if (copyFile(source, target, append)) {
            new File(source).delete();
        }
    }
}
