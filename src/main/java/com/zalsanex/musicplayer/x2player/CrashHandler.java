/*
 * Records a crashing thread's stack trace by printing it into a string and writing it to a text
 * file named after the current epoch milliseconds in the external storage root. It then hands the
 * exception to the handler that was the default when this object was built, so the usual crash
 * handling still runs after the file is written.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private String localPath = "LOCALPATH";
    private String url = "URL";
    private String appName = "APP_NAME";
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
        // Captured here so that uncaughtException can delegate to it after the trace is saved.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the placeholder, so trace files go to the external storage root directory.
        localPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        String filename = new Date().getTime() + ".txt";
        if (localPath != null) {
            File f = new File(localPath);
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException ioException) {

                }
            }
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            sendReport(stacktrace, filename);
        }
        // Delegating last lets the file write finish before the previous handler runs.
        defaultHandler.uncaughtException(t, e);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            // Write failures are only printed, so uncaughtException still goes on to the previous
            // handler.
            BufferedWriter bos = new BufferedWriter(
                    new FileWriter(localPath + "/" + filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendReport(String stacktrace, String filename) {

    }
}
