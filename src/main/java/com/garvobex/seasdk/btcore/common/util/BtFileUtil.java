/*
 * Stores string and boolean settings as Java Properties in one file. Each read goes through load.
 * Each write reloads the file, sets one key and stores every key again.
 */
package com.garvobex.seasdk.btcore.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key/value config file in the app's files dir. It is the channel between the main process and
 * the :loadres process, so every read loads the file again (no cache), and every write replaces
 * it whole through a temp file and a rename.
 */
public class BtFileUtil {
    private static final String CONFIG_FILE = "btsdk_config.properties";

    /**
     * Shares the class lock with writeConfigToFile. Within one process, two writes cannot each
     * load the old file and drop the other's key. A missing or unreadable file yields empty
     * properties, so reads fall back to their defaults.
     */
    private static synchronized Properties load(Context context) {
        Properties properties = new Properties();
        File file = new File(context.getFilesDir(), CONFIG_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.e("BtsdkLog", "read config failed: " + e.getMessage());
            }
        }
        return properties;
    }

    public static String readConfigFromFile(Context context, String key, String defValue) {
        return load(context).getProperty(key, defValue);
    }

    public static synchronized void writeConfigToFile(Context context, String key, String value) {
        Properties properties = load(context);
        properties.setProperty(key, value);
        File dir = context.getFilesDir();
        try {
            // The temp file sits in the same directory, so the rename stays on one filesystem. Its
            // generated name keeps two writers apart.
            File tmp = File.createTempFile(CONFIG_FILE, ".tmp", dir);
            try (OutputStream out = new FileOutputStream(tmp)) {
                properties.store(out, null);
            }
            // When the rename fails, the old file stays as it was, the new value is not saved, and
            // the temp file is removed.
            if (!tmp.renameTo(new File(dir, CONFIG_FILE))) {
                tmp.delete();
                Log.e("BtsdkLog", "write config failed: " + key);
            }
        } catch (IOException e) {
            Log.e("BtsdkLog", "write config failed: " + e.getMessage());
        }
    }

    public static boolean readBooleanConfigFromFile(Context context, String key, boolean defValue) {
        // Only "true", in any case, reads as true. A stored "yes" reads as false, and an absent
        // key gives defValue.
        return Boolean.parseBoolean(readConfigFromFile(context, key, String.valueOf(defValue)));
    }

    public static void writeBooleanConfigToFile(Context context, String key, boolean value) {
        writeConfigToFile(context, key, String.valueOf(value));
    }
}
