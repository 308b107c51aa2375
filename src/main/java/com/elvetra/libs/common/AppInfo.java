package com.elvetra.libs.common;

import android.content.Context;

import com.elvetra.libs.R;

/**
 * The app's own folder, which StorageUtils places under its storage roots.
 */
public class AppInfo {

    public static String getAppFolder(Context context) {
        return context.getString(R.string.sdcard_folder);
    }
}
