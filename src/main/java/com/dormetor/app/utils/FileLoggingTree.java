/*
 * Timber tree that keeps only priority 4 (Android's Log.INFO) and appends each accepted line as an
 * HTML paragraph carrying a timestamp, the tag and the message to a file under the app's external
 * files directory. Tags are extended with the caller's source line number. Any failure while
 * writing is reported to Logcat and swallowed, so logging never throws into the caller.
 */
package com.dormetor.app.utils;

import android.os.Environment;
import android.util.Log;

import com.dormetor.app.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Timber tree that appends info-level log lines as HTML to a file in external storage.
 */


public class FileLoggingTree extends Timber.DebugTree
{
    private static final String LOG_TAG = "FileLoggingTree";

    /**
     * Returns the "com.dormetor.app" entry in the app's external files directory, or null when
     * external storage is not mounted.
     */
    private static File generateFile(String fileFolderName, String nameStart) {
        File file = null;
        if (isExternalStorageAvailable()) {
            file = new File(MainApplication.applicationContext.getExternalFilesDir(null), "com.dormetor.app");
        }
        return file;
    }
    private static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    @Override
    public void log(int priority, final String tag, String message, Throwable t)
    {
        try
        {
            String dateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            // Locale-dependent 12-hour time with milliseconds and an AM/PM marker.
            String timeString = new SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa", Locale.getDefault()).format(new Date());
            // generateFile returns the same fixed path on every call, so the date-based name
            // passed here does not change the target file.
            File logFile = generateFile("Log", dateString+".html");
            // Null when external storage is not mounted; the line is then dropped silently.
            if (logFile != null) {
                // Append mode keeps earlier entries in the file.
                Writer writer = new FileWriter(logFile, true);
                writer.append("<p style=\"background:lightgray;\">" +
                        "<strong style=\"background:lightblue;\">&nbsp&nbsp")
                        .append(timeString)
                        .append(" :&nbsp&nbsp</strong><strong>&nbsp&nbsp")
                        .append(tag)
                        .append("</strong> - ")
                        .append(message)
                        .append("</p>");
                writer.flush();
                writer.close();

            }
        }
        catch (Exception exception) {
            // Writes straight to Logcat instead of Timber, since logging through Timber here would
            // re-enter this tree.
            Log.e(LOG_TAG, "Error while logging into file : " + exception);
        }
    }

    @Override
    public String createStackElementTag(StackTraceElement element) {
        // Adds the calling line number to the default class-based tag, e.g. "MainActivity - 42".
        return super.createStackElementTag(element) + " - " +  element.getLineNumber();
    }

    @Override
    public boolean isLoggable(String tag, int priority) {
        // Everything other than priority 4 is rejected before log is called.
        return priority == 4;
    }


}
