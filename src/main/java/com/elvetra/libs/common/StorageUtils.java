package com.elvetra.libs.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;

/**
 * Locates or chooses app data locations on external storage, falling back to internal storage.
 */
public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();

    /**
     * it searches possible storage locations, falling back to internal storage
     * @param context Application context
     * @param dir search dir
     * @param name search file name
     * @return found file, can be null
     */
    public static File findExistingFile(Context context, String dir, String name) {
        File result = null;
        if (context!=null && dir!=null && name!=null) {
            // For dir "a" and name "b.txt" this is "/a/b.txt", appended to each candidate root.
            String filePath = File.separator + dir + File.separator + name;
            // Search order is the app-specific external dirs on API 19+, otherwise
            // ExternalStorage.getStorageDirectories(). After that come the external storage root
            // and then the internal files dir, and the first existing match wins. Returns null
            // when an argument is null or nothing exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs!=null && dirs.length>0) {
                    for (File tempDir : dirs) {
                        // getExternalFilesDirs can return null entries for storage that is
                        // unavailable.
                        if(tempDir!=null){
                            File tempResult = new File(tempDir.getAbsoluteFile() + filePath);
                            if (tempResult.exists()) {
                                result = tempResult;
                                break;
                            }
                        }
                    }
                }
            } else {
                List<File> listDirs = ExternalStorage.getStorageDirectories();
                if (listDirs!=null && listDirs.size()>0) {
                    for (File tempDir : listDirs) {
                        if(tempDir!=null){
                            File tempResult = new File(tempDir.getAbsoluteFile() + filePath);
                            if (tempResult.exists()) {
                                result = tempResult;
                                break;
                            }
                        }
                    }
                }
            }
            if (result==null) {
                File tempDir = Environment.getExternalStorageDirectory();
                if (tempDir!=null) {
                    File tempResult = new File(tempDir.getAbsoluteFile() + filePath);
                    if (tempResult.exists()) {
                        result = tempResult;
                    }
                }
            }
            if (result==null) {
                File tempDir = context.getFilesDir();
                if (tempDir!=null) {
                    File tempResult = new File(tempDir.getAbsoluteFile() + filePath);
                    if (tempResult.exists()) {
                        result = tempResult;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param context from these can possible external drives can be searched
     * @param dirName root directory for the file
     * @param subDirName sub directory of the root
     * @param name file name
     * @return possible File based on the 4 param
     */
    public static File getOrCreateFile(Context context, String dirName, String subDirName, String name) {
        // Same as the five-argument form with allowInternal true.
        return getOrCreateFile(context, dirName, subDirName, name, true);
    }

    /**
     * @param context from these can possible external drives can be searched
     * @param allowInternal if set to false the method won't return any internal directory, iternal dir usually the app storage
     * @param dirName root directory for the file
     * @param subDirName sub directory of the root
     * @param name file name
     * @return possible File based on the params
     */
    public static File getOrCreateFile(Context context, String dirName, String subDirName, String name, boolean allowInternal) {
        File tempRes = getOrCreateDir(context, dirName, allowInternal);
        if (tempRes!=null){
            // A null or empty subDirName puts the file directly in dirName.
            if (subDirName!=null && !subDirName.equals("")) {
                tempRes = new File(tempRes.getAbsolutePath() + File.separator + subDirName);
            }
            // Only directories are created, never the file itself. name must be non-null for new
            // File(parent, name). Returns null if no base directory was chosen.
            if (!tempRes.exists())tempRes.mkdirs();
            tempRes = new File(tempRes, name);
        }
        return tempRes;
    }

    /**
     * @param context from these can possible external drives can be searched
     * @param allowInternal if set to false the method won't return any iternal directory, iternal dir usually the app storage
     * @param name name of the directory
     * @return possible directory based on param
     */
    @SuppressLint("NewApi")
    public static File getOrCreateDir(Context context, String name, boolean allowInternal) {
        // Picks the candidate root with the most free space, e.g. 5 GB over 2 GB, then creates
        // name inside it.
        File result = null;
        if (context!=null && name!=null) {
            File selectedDir = null;
            long largestStorage = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs!=null && dirs.length>0) {
                    for (File tempDir : dirs) {
                        // ">=" lets a later root win a tie, and a root with zero free space can
                        // still be chosen.
                        if(tempDir!=null && tempDir.getFreeSpace()>=largestStorage){
                            selectedDir = tempDir;
                            largestStorage = tempDir.getFreeSpace();
                        }
                    }
                    // Reached only if every entry is null. The last entry may itself be null,
                    // which leads to the fallbacks below.
                    if (selectedDir==null) {
                        selectedDir = dirs[dirs.length-1];
                    }
                }
            } else {
                List<File> dirs = ExternalStorage.getStorageDirectories();
                if (dirs!=null && dirs.size()>0) {
                    for (File tempDir : dirs) {
                        // Here ">" keeps the earlier root on a tie and never picks a root with
                        // zero free space. If none qualifies, the last listed root is used.
                        if(tempDir!=null && tempDir.getFreeSpace()>largestStorage){
                            selectedDir = tempDir;
                            largestStorage = tempDir.getFreeSpace();
                        }
                    }
                    if (selectedDir==null) {
                        selectedDir = dirs.get(dirs.size()-1);
                    }
                }
            }
            if (selectedDir==null) {
                selectedDir = Environment.getExternalStorageDirectory();
            }
            // Internal storage is considered only when the external storage root is also null.
            if (selectedDir==null && allowInternal) {
                selectedDir = context.getFilesDir();
            }
            if (selectedDir!=null) {
                selectedDir = new File (selectedDir, name);
                if (!selectedDir.exists()) {
                    selectedDir.mkdirs();
                }
            }
            result = selectedDir;
        }
        return result;
    }
}
