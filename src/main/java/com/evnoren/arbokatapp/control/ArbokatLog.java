/*
 * Appends timestamped lines to a text file for the current day inside a log directory under
 * external storage, then trims that directory to the five files that sort last by name. Directory,
 * file and the trimming step run on every call, and failures are logged instead of thrown.
 */
package com.evnoren.arbokatapp.control;

import com.evnoren.arbokatapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class ArbokatLog {

    private static final DateFormat formatter_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
    private static final DateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    /**
     * Log-Datei wird autom. angelegt. Dateiname Format 'ArbokatLog_YYYYMMDD.txt'
     *
     * @param text text
     */
    public static void createOrWriteLogFile(String text) {
        // get time Stamp
        Calendar c = Calendar.getInstance();
        // Each entry reads "yyyyMMdd_HHmmss: text" and ends with a newline.
        String timeStamp = formatter_yyyyMMdd_HHmmss.format(c.getTime());
        // prepare Filename
        String logFileName = "ArbokatLog_" + formatter_yyyyMMdd.format(c.getTime()) + ".txt";
        // The directory name comes from a string resource resolved through CContext, so
        // CContext.setContext must already have been called.
        String logDirName = CContext.getContext().getResources().getString(R.string.arbokat_log);
        File logDir = new File(FileController.getExternalStorageDirectory(CContext.getContext()), logDirName);
        if (!logDir.exists())
            logDir.mkdirs();
        // file
        File logFile = new File(logDir.getAbsolutePath(), logFileName);
        try {
            if (!logFile.exists())
                logFile.createNewFile();
            String toAppend = timeStamp + ": " + text + "\n";
            // Append mode keeps the earlier entries of the same day, and try-with-resources closes
            // writer and stream even when the write fails. The writer uses the platform default
            // charset.
            try (FileOutputStream fout = new FileOutputStream(logFile, true);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(fout)) {
                myOutWriter.append(toAppend);
            }

            FileController.scanFile(logFile.getAbsolutePath());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        // delete old logs
        deleteOldLogs(logDirName);
    }

    /**
     * Arrays.sort orders Files by path, and since the names embed yyyyMMdd this puts the oldest
     * days first. With 8 files, indices 0 to 2 are deleted and 5 remain; any other file in the
     * directory is counted and sorted along with the logs.
     */
    private static void deleteOldLogs(String dirName) {
        try {
            File directory = new File(FileController.getExternalStorageDirectory(CContext.getContext()), dirName);
            if (directory.exists()) {
                File[] files = directory.listFiles();

                if (files != null && files.length > 5) {
                    Arrays.sort(files);
                    // only last 5 logs remain
                    for (int i = 0; i < files.length - 5; i++) {
                        files[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }
}
