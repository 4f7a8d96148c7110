/*
 * Stand-in for the image cropper's screen: picks an image (ACTION_GET_CONTENT, image/*), crops its
 * centre to the aspect ratio when that is fixed, scales it to fit the requested size, masks it to
 * an oval for CropShape.OVAL, and shows it; the crop button writes a PNG to the cache folder and
 * answers RESULT_OK with its file Uri. Cancelling the pick answers RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {
    private static final String TAG = CropImageActivity.class.getSimpleName();
    private static final int REQUEST_PICK = 1;
    private static final String STATE_PICKED = "picked";

    private ImageView mImgPreview;
    private Button mBtnCrop;
    private Uri mPickedUri;
    private Bitmap mCropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle options = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (options.getCharSequence(CropImage.KEY_TITLE) != null) {
            setTitle(options.getCharSequence(CropImage.KEY_TITLE));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mImgPreview = new ImageView(this);
        mImgPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(mImgPreview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mBtnCrop = new Button(this);
        CharSequence buttonTitle = options.getCharSequence(CropImage.KEY_BUTTON_TITLE);
        mBtnCrop.setText(buttonTitle != null ? buttonTitle : "Crop");
        mBtnCrop.setEnabled(false);
        mBtnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        root.addView(mBtnCrop);
        setContentView(root);
        setResult(RESULT_CANCELED);

        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK);
        } else if (savedInstanceState.getParcelable(STATE_PICKED) != null) {
            showCropped((Uri) savedInstanceState.getParcelable(STATE_PICKED));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PICKED, mPickedUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        showCropped(data.getData());
    }

    private void showCropped(Uri picked) {
        Bitmap source = null;
        try (InputStream in = getContentResolver().openInputStream(picked)) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "showCropped: " + e.getMessage());
        }
        if (source == null) {
            Log.e(TAG, "showCropped: not an image " + picked);
            finish();
            return;
        }
        mPickedUri = picked;
        mCropped = crop(source, getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        mImgPreview.setImageBitmap(mCropped);
        mBtnCrop.setEnabled(true);
    }

    private static Bitmap crop(Bitmap source, Bundle options) {
        int width = source.getWidth();
        int height = source.getHeight();
        int ax = options.getInt(CropImage.KEY_ASPECT_X);
        int ay = options.getInt(CropImage.KEY_ASPECT_Y);
        int cropWidth = width;
        int cropHeight = height;
        if (options.getBoolean(CropImage.KEY_FIX_ASPECT) && ax > 0 && ay > 0) {
            if ((long) width * ay > (long) height * ax) {
                cropWidth = Math.max(1, (int) ((long) height * ax / ay));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * ay / ax));
            }
        }
        int requestedWidth = options.getInt(CropImage.KEY_WIDTH);
        int requestedHeight = options.getInt(CropImage.KEY_HEIGHT);
        float scale = 1f;
        if (requestedWidth > 0 && requestedHeight > 0) {
            // This scale can enlarge a small crop as well as shrink a large one; the library's
            // default for a requested size only shrinks an image that is larger than it.
            scale = Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight);
        }
        int outWidth = Math.max(1, Math.round(cropWidth * scale));
        int outHeight = Math.max(1, Math.round(cropHeight * scale));

        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF target = new RectF(0, 0, outWidth, outHeight);
        // The oval is masked into the saved pixels here; the library's oval shape only frames the
        // crop window, and its result stays rectangular unless the caller makes it oval.
        if (CropImageView.CropShape.OVAL.name().equals(options.getString(CropImage.KEY_SHAPE))) {
            canvas.drawOval(target, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + cropWidth, top + cropHeight), target, paint);
        return out;
    }

    private void saveAndFinish() {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // This stub always writes PNG, and PNG ignores the quality value; the library writes
            // JPEG at quality 90 unless the builder asks for another format.
            mCropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveAndFinish: " + e.getMessage());
            // A failed write leaves RESULT_CANCELED in this stub, unlike the library, which
            // answers its own error result code with the exception.
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }
}
