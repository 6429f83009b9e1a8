/*
 * Places the SDK's config files in one private app directory and reads a file into a
 * ConfigSnapshot holding its UTF-8 text and last-modified time. readRemoteConfig builds on
 * readConfig and adds a check that the text parses as a JSON object. Neither throws on a bad file:
 * both return null, and read or parse failures are logged and reported as DATA_ERROR through the
 * ParseContext's reporter.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's config files in the app's private storage: where they are and how they are read.
 */
final class ConfigFiles {
    private static final String TAG = ConfigFiles.class.getSimpleName();
    private static final String DIRECTORY = "apptimize";

    private ConfigFiles() {
    }

    static File getDirectory(Context context) {
        // Android's getDir creates the directory when it does not exist yet, so callers always get
        // a usable path.
        return context.getDir(DIRECTORY, Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    // The file's contents and time, or null when it is missing or can't be read.
    static ConfigSnapshot readConfig(Context context, ParseContext parseContext, String name) {
        File file = getFile(context, name);
        // A missing path or a directory returns null quietly, with no warning or report.
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the length at this moment, narrowed to int.
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // the buffer is full. If the file shrank meanwhile, read returns -1, and only the
                // first read bytes are decoded below.
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new ConfigSnapshot(new String(data, 0, read, StandardCharsets.UTF_8), new Date(file.lastModified()));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "config not read: " + file, e);
            parseContext.getReporter().reportException(Event.DATA_ERROR, e);
            return null;
        }
    }

    // The stored server config: as readConfig, but only when it is a JSON object.
    static ConfigSnapshot readRemoteConfig(Context context, ParseContext parseContext, String name) {
        ConfigSnapshot config = readConfig(context, parseContext, name);
        if (config == null) {
            return null;
        }
        try {
            // The parse only validates the text and its result is discarded. A JSON array or
            // scalar fails here too, and the snapshot is returned with its contents unchanged.
            new JSONObject(config.getContents());
            return config;
        } catch (JSONException e) {
            Logger.warn(TAG, "stored server config is not JSON: " + name, e);
            parseContext.getReporter().reportException(Event.DATA_ERROR, e);
            return null;
        }
    }
}
