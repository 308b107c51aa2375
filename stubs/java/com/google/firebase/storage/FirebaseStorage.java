// Stand-in for Firebase Storage, which no registry here serves. A gs://bucket/path object is
// fetched over HTTP from the host named like its bucket (http://bucket/path); stubs/hosts points
// that host at the stand-in server on this machine.
package com.google.firebase.storage;

import android.net.Uri;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getAuthority().equals(""))
            throw new IllegalArgumentException("The storage Uri must start with gs://bucket: " + fullUrl);
        String path = uri.getPath() == null ? "" : uri.getPath();
        return new StorageReference(uri.getAuthority(), path.startsWith("/") ? path.substring(1) : path);
    }
}
