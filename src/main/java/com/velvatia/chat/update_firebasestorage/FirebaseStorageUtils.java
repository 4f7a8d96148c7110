package com.velvatia.chat.update_firebasestorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;
import com.velvatia.chat.ads.Idelegate;
import com.velvatia.chat.listener.OnDeleteFileListener;
import com.velvatia.chat.listener.OnUploadListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Static helpers over Firebase Storage: uploads of scaled images, deletes by download URL, and
 * the display of stored files. Every callback arrives on the main thread.
 */
public class FirebaseStorageUtils {
    private static final String TAG = FirebaseStorageUtils.class.getSimpleName();
    /**
     * Uploaded images are scaled down so that their longest side is at most this many pixels.
     */
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * Reads the image, scales it down and uploads it to refPath (PNG when refPath ends in ".png",
     * else JPEG); onProgress, then onSuccess(downloadUrl, 0) or onFailure(message).
     */
    public static void uploadFileFromUriLocalAndScale(Context ctx, Uri uri, String refPath, OnUploadListener listener) {
        upload(ctx, uri, FirebaseStorage.getInstance().getReference(refPath), 0, listener);
    }

    /**
     * The same for each local image Uri (as a string): image i goes to refPrefix + time + "_" + i
     * + ".jpg" and reports onSuccess(url, i).
     */
    public static void uploadMultiFileFromUriLocalAndScale(Context ctx, List<String> paths, String refPrefix, OnUploadListener listener) {
        long time = System.currentTimeMillis();
        for (int i = 0; i < paths.size(); i++) {
            StorageReference reference = FirebaseStorage.getInstance().getReference(refPrefix + time + "_" + i + ".jpg");
            upload(ctx, Uri.parse(paths.get(i)), reference, i, listener);
        }
    }

    /**
     * Uploads the local file as it is; the result is only logged.
     */
    public static void uploadFileFromFileInputStream(String localPath, final String refPath) {
        Task<UploadTask.TaskSnapshot> task;
        try {
            task = FirebaseStorage.getInstance().getReference(refPath).putStream(new FileInputStream(localPath));
        } catch (IOException e) {
            task = Tasks.forException(e);
        }
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "uploadFileFromFileInputStream: " + refPath + ": " + e.getMessage());
            }
        });
    }

    /**
     * Deletes the stored file of a download URL (or of a reference path).
     */
    public static void removeFile(String pathOrDownloadUrl, final OnDeleteFileListener listener) {
        Task<Void> task;
        try {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StorageReference reference = pathOrDownloadUrl.contains("://")
                    ? storage.getReferenceFromUrl(pathOrDownloadUrl) : storage.getReference(pathOrDownloadUrl);
            task = reference.delete();
        } catch (IllegalArgumentException e) {
            task = Tasks.forException(e);
        }
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                listener.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "removeFile: " + e.getMessage());
                listener.onFailure();
            }
        });
    }

    /**
     * callBack(downloadUrl, 1) when a file is stored at refPath, callBack(null, 0) when not.
     */
    public static void checkIsFileRefExists(Context ctx, String refPath, final Idelegate callback) {
        FirebaseStorage.getInstance().getReference(refPath).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        callback.callBack(uri.toString(), 1);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.callBack(null, 0);
                    }
                });
    }

    /**
     * Shows the placeholder, then loads the stored file into the view with Picasso.
     */
    public static void displayImageFromFirebaseStorage(final Context ctx, final ImageView imageView, String refPath, final int placeholderRes) {
        imageView.setImageResource(placeholderRes);
        FirebaseStorage.getInstance().getReference(refPath).getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Picasso.with(ctx).load(uri).placeholder(placeholderRes).into(imageView);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "displayImageFromFirebaseStorage: " + e.getMessage());
                    }
                });
    }

    /**
     * Hands the stored file's download URL to the callback (callBack(url, 1)), which loads it into
     * the notification; callBack(null, 0) when there is no file.
     */
    public static void displayImageFromFirebaseStorageToBitmap(Context ctx, RemoteViews remoteViews, String refPath, final Idelegate callback) {
        checkIsFileRefExists(ctx, refPath, callback);
    }

    private static void upload(Context ctx, Uri uri, final StorageReference reference, final int position, final OnUploadListener listener) {
        Task<UploadTask.TaskSnapshot> upload;
        try {
            upload = reference.putBytes(readScaledImage(ctx, uri, reference.getPath().endsWith(".png")));
        } catch (IOException | SecurityException e) {
            upload = Tasks.forException(e);
        }
        upload.onSuccessTask(new SuccessContinuation<UploadTask.TaskSnapshot, Uri>() {
            @NonNull
            @Override
            public Task<Uri> then(UploadTask.TaskSnapshot snapshot) {
                listener.onProgress(100f * snapshot.getBytesTransferred() / Math.max(1, snapshot.getTotalByteCount()));
                return reference.getDownloadUrl();
            }
        }).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUrl) {
                listener.onSuccess(downloadUrl, position);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "upload: " + e.getMessage());
                listener.onFailure(e.getMessage());
            }
        });
    }

    /**
     * The image at uri, scaled down to MAX_IMAGE_SIDE at most and compressed.
     */
    private static byte[] readScaledImage(Context ctx, Uri uri, boolean png) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(ctx, uri, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = decode(ctx, uri, options);
        if (bitmap == null) {
            throw new IOException("Can not read the image " + uri);
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_IMAGE_SIDE) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * MAX_IMAGE_SIDE / side),
                    Math.max(1, bitmap.getHeight() * MAX_IMAGE_SIDE / side), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    private static Bitmap decode(Context ctx, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can not open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
