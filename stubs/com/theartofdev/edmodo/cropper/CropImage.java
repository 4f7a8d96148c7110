/*
 * Stand-in for the image cropper's entry point: a builder whose options travel in the Intent to
 * CropImageActivity (pick an image, centre crop, scale, PNG in the cache folder), which answers
 * request code 203 with the file's Uri.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_RESULT = "crop.result";
    static final String KEY_TITLE = "crop.title";
    static final String KEY_BUTTON_TITLE = "crop.button_title";
    static final String KEY_SHAPE = "crop.shape";
    static final String KEY_WIDTH = "crop.width";
    static final String KEY_HEIGHT = "crop.height";
    static final String KEY_FIX_ASPECT = "crop.fix_aspect";
    static final String KEY_ASPECT_X = "crop.aspect_x";
    static final String KEY_ASPECT_Y = "crop.aspect_y";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result of CropImageActivity; its Uri is null when the crop was cancelled. */
    public static ActivityResult getActivityResult(Intent data) {
        // A missing Intent gives a result with a null Uri in this stub, whereas the library's
        // getActivityResult returns null itself.
        return new ActivityResult(data == null ? null : (Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Bundle mOptions = new Bundle();

        /** The stand-in has no movable crop frame, so there are no guidelines to draw. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            mOptions.putCharSequence(KEY_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            mOptions.putString(KEY_SHAPE, shape.name());
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            mOptions.putCharSequence(KEY_BUTTON_TITLE, title);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            mOptions.putInt(KEY_WIDTH, width);
            mOptions.putInt(KEY_HEIGHT, height);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mOptions.putBoolean(KEY_FIX_ASPECT, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            mOptions.putInt(KEY_ASPECT_X, aspectRatioX);
            mOptions.putInt(KEY_ASPECT_Y, aspectRatioY);
            return this;
        }

        private Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtras(mOptions);
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri mUri;

        ActivityResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }
}
