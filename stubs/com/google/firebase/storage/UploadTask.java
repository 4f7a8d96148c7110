/*
 * Stand-in for Firebase Storage's upload: an upload here is a Task<UploadTask.TaskSnapshot>
 * (StorageReference.putBytes / putStream); the snapshot tells how much was stored.
 */
package com.google.firebase.storage;

public final class UploadTask {

    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final long mBytes;

        TaskSnapshot(long bytes) {
            mBytes = bytes;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}
