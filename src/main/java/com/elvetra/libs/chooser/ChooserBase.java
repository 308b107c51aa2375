/*
 * Holds the state shared by the choosers: the host that starts the pick, the request code it is
 * tied to, a single-or-multiple flag, the current file path, and the folder name read from
 * ChooserPrefs when it is constructed. getContext resolves an application context from whichever
 * host is set, and setFilePath normalises a URI string before subclasses hand it on.
 */
package com.elvetra.libs.chooser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

public abstract class ChooserBase {
    /**
     * Only activity is assigned in this class; the two fragment fields are fallbacks that
     * getContext checks.
     */
    protected Activity activity;
    protected android.support.v4.app.Fragment supportFragment;
    protected android.app.Fragment fragment;
    protected int requestCode;
    protected String filePath;
    protected boolean multiple;
    protected String folderName;

    public ChooserBase(Activity activity, int requestCode, boolean multiple) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.multiple = multiple;

        this.loadFolderName(activity.getApplicationContext());
    }

    private void loadFolderName(Context context) {
        ChooserPrefs chooserPrefs = new ChooserPrefs(context);
        this.folderName = chooserPrefs.getFolderName();
    }

    @SuppressLint("NewApi")
    protected Context getContext(){
        // Checked in the order activity, support fragment, platform fragment, and returns null
        // when none is set.
        if(activity!=null){
            return activity.getApplicationContext();
        } else if(supportFragment!=null){
            return supportFragment.getActivity().getApplicationContext();
        } else if(fragment!=null){
            return fragment.getActivity().getApplicationContext();
        } else return null;
    }

    /**
     * Prepares the given path for later processing, stripping a "file://" prefix.
     *
     * @param filePath
     */
    protected void setFilePath(String filePath) {
        this.filePath = filePath;
        if (filePath.matches("https?://\\w+\\.googleusercontent\\.com/.+")) {
            this.filePath = filePath;
        }
        if (filePath.startsWith("file://")) {
            this.filePath = filePath.substring(7);
        }
    }
}
