// Stand-in for Firebase Storage: downloads one object into a local file on a background thread.
// A missing object (any status other than 200) fails the task and leaves the file untouched.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot {
    }

    static FileDownloadTask start(final String url, final File destination) {
        final FileDownloadTask task = new FileDownloadTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, destination);
                    task.setResult(new TaskSnapshot());
                } catch (Exception e) {
                    task.setException(e);
                }
            }
        }).start();
        return task;
    }

    private static void download(String url, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Object does not exist at location: " + url);
            File partial = new File(destination.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (destination.exists() && !destination.delete() || !partial.renameTo(destination))
                throw new IOException("Cannot write " + destination);
        } finally {
            connection.disconnect();
        }
    }
}
