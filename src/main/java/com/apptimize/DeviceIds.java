package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The device's id: a random UUID kept in a file beside the image cache; also reads small files. */
final class DeviceIds {
    private static final String TAG = DeviceIds.class.getSimpleName();
    private static final String ID_FILE = "apptimize_device_id";

    private static File idFile;
    private static String deviceId;

    private DeviceIds() {
    }

    /** Opens the id file in the app's cache directory (the parent of the manager's cache directory). */
    static synchronized void init(ImageCache imageCache) {
        File dir = imageCache.cacheDir.getParentFile();
        idFile = new File(dir != null ? dir : imageCache.cacheDir, ID_FILE);
        String stored = readFile(idFile);
        if (stored != null && stored.length() > 0) {
            deviceId = stored;
        } else if (deviceId != null) {
            writeFile(idFile, deviceId);
        }
    }

    /** The device id; made (and stored, once init ran) on first use. */
    static synchronized String getDeviceId() {
        if (deviceId == null) {
            String stored = idFile != null ? readFile(idFile) : null;
            if (stored != null && stored.length() > 0) {
                deviceId = stored;
            } else {
                deviceId = UUID.randomUUID().toString();
                if (idFile != null) {
                    writeFile(idFile, deviceId);
                }
            }
        }
        return deviceId;
    }

    /** The id of the device this process runs on. */
    static String currentId() {
        return getDeviceId();
    }

    /** The file's content, trimmed; null when it is missing or cannot be read. */
    static String readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            Logger.warn(TAG, "cannot read " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void writeFile(File file, String text) {
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(TAG, "cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
