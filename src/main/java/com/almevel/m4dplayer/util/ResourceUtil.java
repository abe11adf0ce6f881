/*
 * Reads a raw resource as text, line by line, and returns it with each line ending in a newline.
 * I/O errors and missing resources are rethrown as RuntimeException with the resource id in the
 * message.
 */
package com.almevel.m4dplayer.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ResourceUtil {
    public static String readRawResource(Context context, int resourceId) {
        final StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            // Without an explicit charset, the bytes are decoded with the platform default
            // charset.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String nextLine;
            // readLine strips "\n", "\r\n" or "\r", and a '\n' is appended after each line. So
            // "a\r\nb" becomes "a\nb\n", and a last line with no terminator still gets one.
            while((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
            bufferedReader.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not open resource " + resourceId, e);
        } catch (Resources.NotFoundException e) {
            throw new RuntimeException("Resource not found " + resourceId, e);
        }
        return body.toString();
    }
}
