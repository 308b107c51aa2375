/*
 * Builds the path of a named folder directly under the external storage root, creates it and any
 * missing parents if needed, and returns its absolute path.
 */
package com.elvetra.libs.chooser;

import android.os.Environment;

import java.io.File;

public class ExternalFolders {
    public static String getExternalFolder(String folderName){
        File folder = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator
                + folderName
        );
        if(!folder.exists()){
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

}
