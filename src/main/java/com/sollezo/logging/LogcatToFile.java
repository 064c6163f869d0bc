/*
 * Lazily creates a single instance that makes sure the event log directory from StorageUtils
 * exists, then hands out a logcat.txt file inside that directory, creating the file on first use.
 */
package com.sollezo.logging;

import com.sollezo.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class LogcatToFile {

    static LogcatToFile instance;

    private LogcatToFile() {
        createLogDirectory();
    }

    public static LogcatToFile getInstance() {

        if (instance == null) {
            instance = new LogcatToFile();
        }
        return instance;
    }

    private void createLogDirectory() {
        File logDirectory = new File(StorageUtils.getInstance().getEventLogFilePath());
        boolean exists = logDirectory.exists();

        if(!exists) {
            logDirectory.mkdir();
        }
    }

    /**
     * Returns null when the file is missing and cannot be created, so callers must check before
     * using it.
     */
    File getLogcatFile() {
        File file = new File(StorageUtils.getInstance().getEventLogFilePath(), "logcat.txt");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }
        }

        return file;
    }

}
