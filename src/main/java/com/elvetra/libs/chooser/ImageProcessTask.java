package com.elvetra.libs.chooser;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A thread that copies the chosen image (a file path or a content Uri) into the chooser folder
 * (ExternalFolders.getExternalFolder(folderName)) and reports the copy's path to the listener, or
 * an error. A file already in that folder (a camera picture) is reported as it is.
 */
public class ImageProcessTask extends Thread {
    private final String filePath;
    private final String folderName;
    private ChooserListener listener;
    private Context context;

    public ImageProcessTask(String filePath, String folderName, boolean multiple) {
        this.filePath = filePath;
        this.folderName = folderName;
    }

    public void setListener(ChooserListener listener) {
        this.listener = listener;
    }

    /** Needed to read a content Uri. */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            File folder = new File(ExternalFolders.getExternalFolder(folderName));
            boolean isContent = filePath.startsWith("content://");
            File source = isContent ? null : new File(filePath);
            File target = source;
            if (isContent || !folder.equals(source.getParentFile())) {
                String name = isContent ? Uri.parse(filePath).getLastPathSegment() : source.getName();
                target = new File(folder, System.currentTimeMillis() + "_" + name);
                InputStream in = isContent ? context.getContentResolver().openInputStream(Uri.parse(filePath))
                        : new FileInputStream(source);
                FileUtils.copyInputStreamToFile(in, target);
            }
            ChooserResult result = new ChooserResult();
            result.setPath(target.getAbsolutePath());
            result.setTitle(target.getName());
            result.setFolder(folder.getAbsolutePath());
            listener.onResult(result);
        } catch (Exception e) {
            listener.onError(e.toString());
        }
    }
}
