/*
 * Shared constants for capturing and picking media: the media type codes, the request codes for
 * camera, gallery and avatar results, and the public Pictures directory.
 */
package com.velvatia.chat.update_firebasestorage;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    // request captre
    public static final int REQUEST_CODE_TAKE_SHOOT = 100;
    public static final int REQUEST_CODE_TAKE_VIDEO = 200;

    public static final int REQUEST_CODE_SELECT_PICTURE = 3;
    public static final int REQUEST_CODE_SET_AVATAR = 4;

    /**
     * Resolved once, when the class is first loaded, from shared external storage.
     */
    public static final File PUBLIC_IMAGE_STORAGE_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
}
