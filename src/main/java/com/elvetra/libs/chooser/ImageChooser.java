/*
 * Starts an image pick from the gallery or the camera and turns the returned image into a
 * ChooserResult. The caller constructs it with request code 291 or 294, sets a ChooserCallback,
 * calls choose, and then passes its onActivityResult data in. A gallery result gives a URI that
 * setFilePath normalises, and a camera result reuses the path chosen in choose. In both cases an
 * ImageProcessTask works on the path with the stored folder name and reports back through this
 * object, which relays to the callback.
 */
package com.elvetra.libs.chooser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class ImageChooser extends ChooserBase implements ChooserListener {
    /**
     * May stay null, and onResult and onError then drop the outcome.
     */
    private ChooserCallback callback;

    public ImageChooser (Activity activity, int requestCode, boolean multiple){
        super(activity, requestCode, multiple);
    }

    /**
     * Handling response's intent,
     * saving string to String
     *
     * @param data
     */
    @SuppressLint("NewApi")
    private void handleIntent(Intent data) {
        Uri originalUri = null;
        // A null intent, or one with no data URI, is reported as an error and no task is started.
        if (data != null && data.getDataString() != null) {
            originalUri = data.getData();
            this.setFilePath(originalUri.toString());
            if (this.filePath!=null && !TextUtils.isEmpty(this.filePath) ) {
                ImageProcessTask imgTask = new ImageProcessTask(
                        this.filePath, folderName,  this.multiple);
                imgTask.setListener(this);
                imgTask.setContext(this.getContext());
                imgTask.start();
            } else {
                onError("File path was null");
            }
        } else {
            onError("Image Uri was null!");
        }
    }

    /**
     * Starts the task that processes the image at the current file path
     */
    private void startTask() {
        // Relies on the path set in choose, so it needs choose to have run earlier on this same
        // instance.
        ImageProcessTask imgTask = new ImageProcessTask(
                this.filePath, folderName,  this.multiple);
        imgTask.setListener(this);
        imgTask.start();
    }

    /**
     * Starts the gallery (291) or the camera (294) for the result that onActivityResult takes. The
     * camera writes its picture to a new file in the chooser folder, kept as this chooser's path
     * (shared through the manifest's FileProvider "<package>.chooser").
     */
    public void choose() {
        Intent intent;
        if (requestCode == 294) {
            // The name is timestamped, so if currentTimeMillis returns 123 the file is
            // camera_123.jpg, and each capture gets a new file.
            setFilePath(ExternalFolders.getExternalFolder(folderName) + File.separator + "camera_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".chooser", new File(filePath)));
            // Lets the camera app write to the content URI so it can store the picture there.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, Intent data) {
        // A code from another request is reported as an error and not ignored, while a matching
        // code other than 291 or 294 does nothing.
        if (requestCode != this.requestCode) {
            onError("onActivityResult requestCode is different from the type the chooser was initialized with.");
        } else {
            switch (requestCode) {
                case 291:  handleIntent(data); break;
                case 294:   startTask(); break;
                default: break;

            }
        }
    }

    @Override
    public void onResult(ChooserResult res) {
        if (this.callback!=null) this.callback.onResult(res);
    }

    public void setCallback(ChooserCallback callback){
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        if(callback!=null) this.callback.onError(error);
    }
}
