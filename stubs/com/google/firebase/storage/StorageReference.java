/*
 * Stand-in for a Firebase Storage reference: a path under the storage folder of FirebaseStorage.
 * Uploads and deletes run at once on the calling thread; their results are real Tasks, whose
 * listeners run on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File mRoot;
    private final String mPath;

    StorageReference(File root, String path) {
        mRoot = root;
        mPath = path;
    }

    public StorageReference child(String path) {
        String joined = (mPath + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(mRoot, joined);
    }

    public String getPath() {
        return "/" + mPath;
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location " + getPath(), null);
    }

    private File file() {
        return new File(mRoot, mPath);
    }

    /**
     * Firebase returns an UploadTask here, which can be paused, cancelled and watched for
     * progress; this Task is already complete when it is returned, so none of that applies.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        return putStream(new ByteArrayInputStream(bytes));
    }

    /** Stores the stream's bytes (replacing the file there) and closes the stream. */
    public Task<UploadTask.TaskSnapshot> putStream(InputStream stream) {
        File file = file();
        long total = 0;
        try {
            if (mPath.isEmpty()) throw new IOException("Can not upload to the root reference");
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; total += n) out.write(buffer, 0, n);
            } finally {
                out.close();
                stream.close();
            }
        } catch (IOException e) {
            return Tasks.forException(new StorageException("Upload to " + getPath() + " failed: " + e.getMessage(), e));
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot(total));
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(notFound());
        return Tasks.forResult(Uri.fromFile(file));
    }

    public Task<Void> delete() {
        File file = file();
        if (!file.isFile() || !file.delete()) return Tasks.forException(notFound());
        return Tasks.forResult(null);
    }
}
