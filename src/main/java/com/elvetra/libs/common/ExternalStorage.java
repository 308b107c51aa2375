package com.elvetra.libs.common;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots of older devices: the primary external storage, then each mounted volume
 * named in SECONDARY_STORAGE.
 */
public class ExternalStorage {

    public static List<File> getStorageDirectories() {
        List<File> dirs = new ArrayList<File>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null)
            dirs.add(primary);
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (!path.equals("") && dir.isDirectory() && dir.canWrite() && !dirs.contains(dir))
                    dirs.add(dir);
            }
        }
        return dirs;
    }
}
