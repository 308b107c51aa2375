// Stand-in for Firebase Storage: one object of a bucket.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public FileDownloadTask getFile(File destination) {
        return FileDownloadTask.start("http://" + bucket + "/" + path, destination);
    }
}
