/*
 * Writes log lines to one file on external storage. Each call opens the file in append mode,
 * writes one line and closes it again, so nothing stays open between calls.
 */
package de.quaviren.idcheck.Classes;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to the app's log file on the external storage.
 */
public class LogFileWriter {

    public static File getLogFile() {
        return new File(Environment.getExternalStorageDirectory(), "idcheck_log.txt");
    }

    public static void appendLog(String tag, String text) {
        appendLog(tag + ": " + text);
    }

    public static void appendLog(String text) {
        // A new formatter is built on each call; the time has whole seconds and a 24-hour clock.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN).format(new Date());
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.append(time).append(' ').append(text).append('\n');
        } catch (IOException e) {
            Log.e("LogFileWriter", "Could not write log file", e);
        }
    }
}
